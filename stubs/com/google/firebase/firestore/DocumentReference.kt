/*
 * Stand-in for com.google.firebase.firestore.DocumentReference (firebase-firestore is not served
 * here): one document path in the in-memory database. set replaces the document (or, with
 * SetOptions.merge(), merges nested maps into it); update changes the given fields, where a dotted
 * field path ("status.readBy.agent") reaches into nested maps, and fails when the document does
 * not exist; delete removes it. All return completed Tasks.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String
) {
    val id: String
        get() = path.substringAfterLast('/')

    fun set(data: Any): Task<Void> = firestore.write(path) { asMap(data) }

    fun set(data: Any, options: SetOptions): Task<Void> = firestore.write(path) { old ->
        if (old == null) asMap(data) else merge(old, asMap(data))
    }

    fun update(data: Map<String, Any?>): Task<Void> = firestore.write(path) { old ->
        old ?: throw IllegalStateException("NOT_FOUND: No document to update: $path")
        val updated = LinkedHashMap(old)
        data.forEach { (field, value) -> setField(updated, field.split('.'), FirebaseFirestore.copyValue(value)) }
        updated
    }

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> {
        val data = linkedMapOf(field to value)
        moreFieldsAndValues.toList().chunked(2).forEach { (f, v) -> data[f as String] = v }
        return update(data)
    }

    fun delete(): Task<Void> = firestore.write(path) { null }

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(id, firestore.read(path)))

    fun addSnapshotListener(listener: (DocumentSnapshot?, Exception?) -> Unit): ListenerRegistration =
        firestore.watch({ DocumentSnapshot(id, firestore.read(path)) }, listener)

    private fun asMap(data: Any): Map<String, Any?> =
        FirebaseFirestore.copyMap((data as Map<*, *>).mapKeys { it.key as String })

    @Suppress("UNCHECKED_CAST")
    private fun merge(old: Map<String, Any?>, new: Map<String, Any?>): Map<String, Any?> {
        val merged = LinkedHashMap(old)
        new.forEach { (key, value) ->
            val current = merged[key]
            merged[key] = if (current is Map<*, *> && value is Map<*, *>) {
                merge(current as Map<String, Any?>, value as Map<String, Any?>)
            } else value
        }
        return merged
    }

    @Suppress("UNCHECKED_CAST")
    private fun setField(target: MutableMap<String, Any?>, keys: List<String>, value: Any?) {
        if (keys.size == 1) {
            target[keys[0]] = value
            return
        }
        val child = LinkedHashMap((target[keys[0]] as? Map<String, Any?>) ?: emptyMap())
        setField(child, keys.drop(1), value)
        target[keys[0]] = child
    }
}
