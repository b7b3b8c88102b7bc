/*
 * Wraps the Firestore instance of one named database, which is chosen once at construction. It
 * offers suspend write and read calls that wait for each Firestore Task to finish. It also offers
 * three callbackFlow observers that turn snapshot listeners into flows of string-keyed maps. Every
 * read passes through safeConvertToNullableMap, and the observers also add the document id under
 * "id". Each observer closes its flow on the first listener error and removes its listener when
 * collection stops.
 */
package com.pelritec.rensavik.data.firebase

import android.util.Log

import com.pelritec.rensavik.SdkInitializer
import com.google.firebase.FirebaseApp

import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class FirebaseFirestore {
    private val databaseName: String

    /**
     * "(default)" selects the app's default database through the no-argument getInstance; any
     * other name is looked up on the default FirebaseApp. It is looked up on each use, so after
     * clearSession has terminated the instance to clear its cache, a new one takes its place.
     */
    private val db: com.google.firebase.firestore.FirebaseFirestore
        get() = if (databaseName == "(default)") {
            com.google.firebase.firestore.FirebaseFirestore.getInstance()
        } else {
            com.google.firebase.firestore.FirebaseFirestore.getInstance(
                FirebaseApp.getInstance(),
                databaseName
            )
        }

    /**
     * If SdkInitializer throws, the name falls back to "support-db" rather than the default
     * database.
     */
    init {
        databaseName = try {
            SdkInitializer.firestoreDatabaseName
        } catch (e: Exception) {
            // Utiliser la base spécifique si SdkInitializer échoue
            "support-db"
        }
    }
    
    /**
     * Returns null for anything that is not a Map and drops entries whose key is not a String, so
     * {"a" to 1, 2 to "b"} becomes {"a" to 1}.
     */
    private fun safeConvertToNullableMap(data: Any?): Map<String, Any?>? {
        return when (data) {
            is Map<*, *> -> {
                data.mapNotNull { (key, value) ->
                    if (key is String) key to value else null
                }.toMap()
            }
            else -> null
        }
    }

    suspend fun add(collection: String, data: Map<String, Any?>): String {
        val docRef = db.collection(collection).add(data).await()
        return docRef.id
    }

    suspend fun set(documentPath: String, data: Map<String, Any?>) {
        db.document(documentPath).set(data).await()
    }

    /**
     * Unlike set and merge, Firestore's update fails when the document does not exist.
     */
    suspend fun update(documentPath: String, data: Map<String, Any?>) {
        db.document(documentPath).update(data).await()
    }

    /**
     * Creates the document if it is missing and overwrites only the given fields, leaving other
     * fields untouched.
     */
    suspend fun merge(documentPath: String, data: Map<String, Any?>) {
        db.document(documentPath).set(data, com.google.firebase.firestore.SetOptions.merge()).await()
    }

    suspend fun delete(documentPath: String) {
        db.document(documentPath).delete().await()
    }

    /**
     * Returns null both for a missing document and for data that does not convert to a map.
     */
    suspend fun get(documentPath: String): Map<String, Any?>? {
        val snapshot = db.document(documentPath).get().await()
        return if (snapshot.exists()) snapshot.data?.let {
            safeConvertToNullableMap(it)
        } else null
    }

    fun observe(collectionPath: String, orderBy: String? = null): Flow<List<Map<String, Any?>>> = callbackFlow {
        val collection = db.collection(collectionPath)
        val query = if (orderBy != null) collection.orderBy(orderBy) else collection

        val listenerRegistration = query.addSnapshotListener { snapshots, error ->
            if (error != null) {
                Log.e("FirebaseFirestore", "Firestore observe error: ${error.message}")
                close()
                return@addSnapshotListener
            }

            val items = snapshots?.documents?.mapNotNull { doc ->
                safeConvertToNullableMap(doc.data)?.let { data ->
                    data.toMutableMap().apply { this["id"] = doc.id }.toMap()
                }
            } ?: emptyList()
            
            trySend(items)
        }

        // Keeps the producer open until the collector cancels or close() runs, then detaches the
        // Firestore listener.
        awaitClose {
            listenerRegistration.remove()
        }
    }

    /**
     * Fetches the newest `limit` documents in descending orderBy order. The optional cursor is a
     * Date built from epoch milliseconds and is compared against the orderBy field.
     */
    fun observePaginated(collectionPath: String, orderBy: String, limit: Int, startAfter: Long? = null): Flow<List<Map<String, Any?>>> = callbackFlow {
        val query = db.collection(collectionPath)
            .orderBy(orderBy, com.google.firebase.firestore.Query.Direction.DESCENDING)
            .limit(limit.toLong())
            .let { q ->
                startAfter?.let { q.startAfter(java.util.Date(it)) } ?: q
            }

        val listenerRegistration = query.addSnapshotListener { snapshots, error ->
            if (error != null) {
                Log.e("FirebaseFirestore", "Firestore observePaginated error: ${error.message}")
                close()
                return@addSnapshotListener
            }

            val items = snapshots?.documents?.mapNotNull { doc ->
                safeConvertToNullableMap(doc.data)?.let { data ->
                    data.toMutableMap().apply { this["id"] = doc.id }.toMap()
                }
            }?.reversed() ?: emptyList()

            trySend(items)
        }

        awaitClose {
            listenerRegistration.remove()
        }
    }

    fun observeDocument(documentPath: String): Flow<Map<String, Any?>?> = callbackFlow {
        val docRef = db.document(documentPath)

        val listenerRegistration = docRef.addSnapshotListener { snapshot, error ->
            if (error != null) {
                Log.e("FirebaseFirestore", "Firestore observeDocument error: ${error.message}")
                close()
                return@addSnapshotListener
            }

            // A missing document emits null instead of closing the flow, so collectors can see
            // deletions.
            val document = if (snapshot != null && snapshot.exists()) {
                safeConvertToNullableMap(snapshot.data)?.let { data ->
                    data.toMutableMap().apply { this["id"] = snapshot.id }.toMap()
                }
            } else null

            trySend(document)
        }

        awaitClose {
            listenerRegistration.remove()
        }
    }
}
