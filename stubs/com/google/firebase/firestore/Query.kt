// Stand-in for Cloud Firestore's references, queries and snapshots, read from and written to the
// in-memory document tree of FirebaseFirestore.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.newId
import com.google.firebase.taskOf

private typealias Row = Pair<String, Map<String, Any?>>

/** Firestore's order across types, then within one type. */
private fun rank(v: Any?) = when (v) {
    null -> 0
    is Boolean -> 1
    is Number -> 2
    is Timestamp -> 3
    is String -> 4
    else -> 5
}

private fun compare(a: Any?, b: Any?): Int = when {
    rank(a) != rank(b) -> rank(a).compareTo(rank(b))
    a is Long && b is Long -> a.compareTo(b)
    a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
    a is Boolean && b is Boolean -> a.compareTo(b)
    a is Timestamp && b is Timestamp -> a.compareTo(b)
    a is String && b is String -> a.compareTo(b)
    else -> 0
}

private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) compare(a, b) == 0 else a == b

private fun checkPath(path: String, document: Boolean): String = path.also {
    val parts = it.split('/')
    require(parts.none(String::isEmpty) && parts.size % 2 == (if (document) 0 else 1)) {
        "Invalid ${if (document) "document" else "collection"} path: '$it'"
    }
}

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val path: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<FieldPath, Direction>> = emptyList(),
    private val limit: Int = Int.MAX_VALUE,
    private val after: DocumentSnapshot? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal class Filter(val field: FieldPath, val range: Boolean, val test: (Any?) -> Boolean)

    private fun next(
        filter: Filter? = null,
        order: Pair<FieldPath, Direction>? = null,
        limit: Int = this.limit,
        after: DocumentSnapshot? = this.after
    ) = Query(db, path, filters + listOfNotNull(filter), orders + listOfNotNull(order), limit, after)

    private fun where(field: FieldPath, value: Any?, range: Boolean, test: (Any?, Any?) -> Boolean): Query {
        val bound = storedValue(value, null, Timestamp.now())
        return next(filter = Filter(field, range) { test(it, bound) })
    }

    fun whereEqualTo(field: String, value: Any?): Query =
        where(FieldPath(field), value, false) { v, b -> same(v, b) }

    fun whereIn(field: String, values: List<Any?>): Query = whereIn(FieldPath(field), values)

    fun whereIn(field: FieldPath, values: List<Any?>): Query {
        require(values.isNotEmpty()) { "A non-empty array is required for 'in' filters." }
        // Any number of values is accepted here, whereas real Firestore rejects an in filter with
        // more values than its per-query cap.
        return where(field, values, false) { v, b -> (b as List<*>).any { same(v, it) } }
    }

    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query =
        where(FieldPath(field), value, true) { v, b -> rank(v) == rank(b) && compare(v, b) >= 0 }

    fun whereLessThanOrEqualTo(field: String, value: Any): Query =
        where(FieldPath(field), value, true) { v, b -> rank(v) == rank(b) && compare(v, b) <= 0 }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        next(order = FieldPath(field) to direction)

    /**
     * Zero gives an empty result, and a negative limit fails only when the query runs, whereas
     * real Firestore throws IllegalArgumentException at once for any limit that is not positive.
     */
    fun limit(limit: Long): Query = next(limit = limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())

    fun startAfter(snapshot: DocumentSnapshot): Query = next(after = snapshot)

    /** The explicit order, else the range-filtered field ascending; ties go by document id. */
    private fun ordering(): Comparator<Row> {
        val order = orders.ifEmpty {
            listOfNotNull(filters.firstOrNull { it.range }?.let { it.field to Direction.ASCENDING })
        }
        val byId = if (order.lastOrNull()?.second == Direction.DESCENDING) -1 else 1
        return Comparator { a, b ->
            for ((field, direction) in order) {
                val c = compare(field.of(a.first, a.second), field.of(b.first, b.second))
                if (c != 0) return@Comparator if (direction == Direction.DESCENDING) -c else c
            }
            byId * a.first.compareTo(b.first)
        }
    }

    private fun run(): QuerySnapshot {
        val ordering = ordering()
        val cursor = after?.let { Row(it.id, it.fields ?: emptyMap()) }
        val rows = db.list(path).filter { (id, data) ->
            filters.all { it.field.isIn(data) && it.test(it.field.of(id, data)) } &&
                orders.all { it.first.isIn(data) }
        }.sortedWith(ordering).filter { cursor == null || ordering.compare(it, cursor) > 0 }.take(limit)
        return QuerySnapshot(rows.map { (id, data) -> QueryDocumentSnapshot(id, DocumentReference(db, "$path/$id"), data) })
    }

    /**
     * The query runs before get returns, so the task is already complete, unlike the real call,
     * which answers later.
     */
    fun get(): Task<QuerySnapshot> = taskOf { run() }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        db.watch(::run, { s -> s.documents.map { it.id to it.fields } }, listener)

    /**
     * metadataChanges is ignored; with INCLUDE, real Firestore also calls back for metadata-only
     * changes, which this stub never raises.
     */
    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<QuerySnapshot>): ListenerRegistration =
        addSnapshotListener(listener)
}

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) :
    Query(db, checkPath(path, document = false)) {

    fun document(): DocumentReference = document(newId(20))

    fun document(documentPath: String): DocumentReference =
        DocumentReference(db, checkPath("$path/$documentPath", document = true))

    /** Writes a new document with a random id; a plain set cannot fail. */
    fun add(data: Map<String, Any?>): Task<DocumentReference> = document().let { ref -> ref.set(data); Tasks.forResult(ref) }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(db, "$path/$collectionPath")

    private fun snapshot() = DocumentSnapshot(id, this, db.read(path))

    fun get(): Task<DocumentSnapshot> = taskOf { snapshot() }

    fun get(source: Source): Task<DocumentSnapshot> = get()

    private fun write(data: Map<String, Any?>?, mode: FirebaseFirestore.Mode) =
        db.commit(listOf(FirebaseFirestore.Write(path, data, mode)))

    fun set(data: Map<String, Any?>): Task<Void> = write(data, FirebaseFirestore.Mode.SET)

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = write(data, FirebaseFirestore.Mode.MERGE)

    /**
     * As in WriteBatch.update, dots in the field name are not read as a path into nested maps,
     * unlike real Firestore.
     */
    fun update(field: String, value: Any?): Task<Void> = write(mapOf(field to value), FirebaseFirestore.Mode.UPDATE)

    fun update(data: Map<String, Any?>): Task<Void> = write(data, FirebaseFirestore.Mode.UPDATE)

    fun delete(): Task<Void> = write(null, FirebaseFirestore.Mode.DELETE)

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        db.watch(::snapshot, { it.fields }, listener)

    fun addSnapshotListener(metadataChanges: MetadataChanges, listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        addSnapshotListener(listener)
}

open class DocumentSnapshot internal constructor(
    val id: String,
    val reference: DocumentReference,
    internal val fields: Map<String, Any?>?
) {
    @Suppress("UNCHECKED_CAST")
    open val data: Map<String, Any>? get() = copyOf(fields) as Map<String, Any>?

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? = copyOf(fields?.get(field))

    private inline fun <reified T> typed(field: String, convert: (T) -> Any): Any? = when (val v = fields?.get(field)) {
        null -> null
        is T -> convert(v)
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.simpleName}")
    }

    fun getString(field: String): String? = typed<String>(field) { it } as String?

    fun getDouble(field: String): Double? = typed<Number>(field) { it.toDouble() } as Double?

    fun getLong(field: String): Long? = typed<Number>(field) { it.toLong() } as Long?

    fun getBoolean(field: String): Boolean? = typed<Boolean>(field) { it } as Boolean?
}

class QueryDocumentSnapshot internal constructor(id: String, reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(id, reference, fields) {
    override val data: Map<String, Any> get() = super.data!!
}

class QuerySnapshot internal constructor(private val docs: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs

    val isEmpty: Boolean get() = docs.isEmpty()

    val metadata: SnapshotMetadata = SnapshotMetadata()

    override fun iterator(): Iterator<QueryDocumentSnapshot> = docs.iterator()
}
