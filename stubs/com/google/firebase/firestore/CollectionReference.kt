/*
 * Stand-in for com.google.firebase.firestore.CollectionReference (firebase-firestore is not served
 * here): a collection path in the in-memory database ("conversations/x/messages"); add() stores
 * a new document under a random 20-character id.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, "$collectionPath/${documentPath.trim('/')}")

    fun add(data: Any): Task<DocumentReference> {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val reference = document((1..20).map { chars.random() }.joinToString(""))
        val written = reference.set(data)
        return if (written.isSuccessful) Tasks.forResult(reference) else Tasks.forException(written.exception!!)
    }
}
