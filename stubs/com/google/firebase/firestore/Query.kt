/*
 * Stand-in for com.google.firebase.firestore.Query (firebase-firestore is not served here). A query
 * over the documents directly in one collection of the in-memory database: equality filters, then
 * ordering (documents lacking an orderBy field are left out, ties go by document id), then the
 * startAfter cursor (compared against the orderBy fields), then the limit. Each call returns a new
 * query.
 */
package com.google.firebase.firestore

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val cursor: List<Any?>? = null,
    private val limit: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to value), orders, cursor, limit)

    fun orderBy(field: String): Query = orderBy(field, Direction.ASCENDING)

    fun orderBy(field: String, direction: Direction): Query =
        Query(firestore, collectionPath, filters, orders + (field to direction), cursor, limit)

    fun limit(limit: Long): Query = Query(firestore, collectionPath, filters, orders, cursor, limit)

    fun startAfter(vararg fieldValues: Any?): Query =
        Query(firestore, collectionPath, filters, orders, fieldValues.toList(), limit)

    fun addSnapshotListener(listener: (QuerySnapshot?, Exception?) -> Unit): ListenerRegistration =
        firestore.watch({ run() }, listener)

    /** Compares two documents' data in this query's order; positive when [a] comes after [b]. */
    private fun compareInOrder(a: List<Any?>, b: List<Any?>): Int {
        for (i in 0 until minOf(a.size, b.size)) {
            val c = FirebaseFirestore.compareValues(a[i], b[i])
            if (c != 0) return if (orders[i].second == Direction.DESCENDING) -c else c
        }
        return 0
    }

    private fun run(): QuerySnapshot {
        val rows = firestore.readCollection(collectionPath)
            .filter { (_, data) ->
                filters.all { (field, value) ->
                    FirebaseFirestore.normalize(FirebaseFirestore.fieldValue(data, field)) == FirebaseFirestore.normalize(value)
                }
            }
            .filter { (_, data) -> orders.all { (field, _) -> FirebaseFirestore.fieldValue(data, field) != null } }
            .map { (id, data) -> Triple(id, data, orders.map { (field, _) -> FirebaseFirestore.fieldValue(data, field) }) }
            .sortedWith { a, b -> compareInOrder(a.third, b.third).takeIf { it != 0 } ?: a.first.compareTo(b.first) }
            .filter { row -> cursor == null || compareInOrder(row.third, cursor) > 0 }
            .let { if (limit != null) it.take(limit.toInt()) else it }
        return QuerySnapshot(rows.map { DocumentSnapshot(it.first, it.second) })
    }
}
