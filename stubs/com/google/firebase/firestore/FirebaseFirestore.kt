/*
 * Stand-in for com.google.firebase.firestore.FirebaseFirestore (firebase-firestore is not served
 * here). One in-memory database per database name, kept for the life of the process: documents
 * are deep-copied maps keyed by their full path. Writes finish at once and return completed Tasks;
 * snapshot listeners are told on the Android main thread whenever their result changes. As in
 * Firestore, terminate stops an instance (its listeners fall silent and any further use throws),
 * clearPersistence works only on a terminated instance, and getInstance then hands out a new
 * instance over the same database.
 */
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp

class FirebaseFirestore private constructor(private val name: String, private val store: Store) {
    @Volatile private var terminated = false

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath.trim('/'))

    fun document(documentPath: String): DocumentReference = DocumentReference(this, documentPath.trim('/'))

    /** Stops this instance: its listeners are removed and the next getInstance makes a new one. */
    fun terminate(): Task<Void> {
        synchronized(instances) { instances.remove(name, this) }
        synchronized(store) {
            terminated = true
            store.watches.filter { it.owner === this }.forEach { it.remove() }
        }
        return Tasks.forResult(null)
    }

    /** There is no local cache apart from the database itself; as in Firestore, the instance must be terminated. */
    fun clearPersistence(): Task<Void> = if (terminated) Tasks.forResult(null) else
        Tasks.forException(IllegalStateException("FAILED_PRECONDITION: Persistence cannot be cleared while the Firestore instance is running."))

    private fun running(): Store = if (terminated) throw IllegalStateException("The client has already been terminated.") else store

    internal fun read(path: String): Map<String, Any?>? = synchronized(store) { running().documents[path]?.let { copyMap(it) } }

    /** Documents directly in the collection at [collectionPath], as (id, data) pairs. */
    internal fun readCollection(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(store) {
        running().documents.filterKeys { it.substringBeforeLast('/', "") == collectionPath }
            .map { (path, data) -> path.substringAfterLast('/') to copyMap(data) }
    }

    /** Replaces the document at [path] with what [change] makes of it (null deletes it). */
    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> {
        synchronized(store) {
            val documents = running().documents
            val updated = try {
                change(documents[path]?.let { copyMap(it) })
            } catch (e: Exception) {
                return Tasks.forException(e)
            }
            if (updated == null) documents.remove(path) else documents[path] = updated
            store.watches.forEach { it.check() }
        }
        return Tasks.forResult(null)
    }

    internal fun <T> watch(snapshot: () -> T, listener: (T?, Exception?) -> Unit): ListenerRegistration =
        synchronized(store) { Watch(snapshot, listener).also { running().watches.add(it); it.check() } }

    /** A database's documents and the listeners on them, shared by its successive instances. */
    private class Store {
        val documents = LinkedHashMap<String, Map<String, Any?>>()
        val watches = ArrayList<Watch<*>>()
    }

    private inner class Watch<T>(val snapshot: () -> T, val listener: (T?, Exception?) -> Unit) : ListenerRegistration {
        @Volatile private var removed = false
        private var last: Any? = Unit
        val owner: FirebaseFirestore get() = this@FirebaseFirestore

        /** Posts the current result to the main thread when it differs from the last one posted. */
        fun check() {
            val current = snapshot()
            if (current == last) return
            last = current
            Handler(Looper.getMainLooper()).post { if (!removed) listener(current, null) }
        }

        override fun remove() {
            removed = true
            synchronized(store) { store.watches.remove(this) }
        }
    }

    companion object {
        private val stores = HashMap<String, Store>()
        private val instances = HashMap<String, FirebaseFirestore>()

        internal fun database(name: String): FirebaseFirestore = synchronized(instances) {
            instances.getOrPut(name) { FirebaseFirestore(name, stores.getOrPut(name) { Store() }) }
        }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = database("(default)")

        @JvmStatic
        fun getInstance(app: FirebaseApp, database: String): FirebaseFirestore = database(database)

        /** Deep copy of stored or given data; server timestamps become the current time. */
        internal fun copyValue(value: Any?): Any? = when (value) {
            is FieldValue -> Timestamp.now()
            is Map<*, *> -> LinkedHashMap<Any?, Any?>().apply { value.forEach { (k, v) -> put(k, copyValue(v)) } }
            is List<*> -> value.map { copyValue(it) }
            else -> value
        }

        @Suppress("UNCHECKED_CAST")
        internal fun copyMap(data: Map<String, Any?>): Map<String, Any?> = copyValue(data) as Map<String, Any?>

        /** Reads a dotted field path such as "status.readBy.agent"; null when any part is missing. */
        internal fun fieldValue(data: Map<String, Any?>?, field: String): Any? =
            field.split('.').fold(data as Any?) { node, key -> (node as? Map<*, *>)?.get(key) }

        /** Orders field values: null, booleans, numbers, timestamps (Date or Timestamp), strings. */
        internal fun compareValues(a: Any?, b: Any?): Int {
            val x = normalize(a)
            val y = normalize(b)
            val rank = rankOf(x).compareTo(rankOf(y))
            if (rank != 0 || x !is Comparable<*>) return rank
            @Suppress("UNCHECKED_CAST")
            return (x as Comparable<Any>).compareTo(y as Any)
        }

        internal fun normalize(value: Any?): Any? = when (value) {
            is java.util.Date -> Timestamp(value)
            is Number -> value.toDouble()
            else -> value
        }

        private fun rankOf(value: Any?): Int = when (value) {
            null -> 0
            is Boolean -> 1
            is Double -> 2
            is Timestamp -> 3
            is String -> 4
            else -> 5
        }
    }
}
