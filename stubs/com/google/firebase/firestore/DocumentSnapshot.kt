/*
 * Stand-in for com.google.firebase.firestore.DocumentSnapshot (firebase-firestore is not served
 * here): a copy of one document as read from the in-memory database; data is null when the
 * document does not exist.
 */
package com.google.firebase.firestore

class DocumentSnapshot internal constructor(
    val id: String,
    val data: Map<String, Any?>?
) {
    fun exists(): Boolean = data != null

    /** Reads a field; a dotted path such as "status.readAt" reads inside nested maps. */
    fun get(field: String): Any? = FirebaseFirestore.fieldValue(data, field)

    fun getString(field: String): String? = get(field) as? String

    override fun equals(other: Any?): Boolean = other is DocumentSnapshot && other.id == id && other.data == data

    override fun hashCode(): Int = id.hashCode() * 31 + data.hashCode()
}
