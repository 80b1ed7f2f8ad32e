// Stand-in for Cloud Firestore (document database): one in-memory document tree per process,
// written by batches that apply whole or not at all, with snapshot listeners called back on the
// main thread after every write that changes what they see.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

class FirebaseFirestore private constructor() {
    /** Document path ("users/u1/products/p1") to its fields; a stored map is never changed. */
    private val docs = HashMap<String, Map<String, Any?>>()
    private val watches = LinkedHashSet<Watch<*>>()

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    fun batch(): WriteBatch = WriteBatch(this)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { docs[path] }

    /** The documents directly inside a collection, with their ids; Query.run orders them. */
    internal fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        docs.entries.filter { it.key.substringBeforeLast('/') == collectionPath }
            .map { it.key.substringAfterLast('/') to it.value }
    }

    internal class Write(val path: String, val data: Map<*, *>?, val mode: Mode)

    internal enum class Mode { SET, MERGE, UPDATE, DELETE }

    /**
     * Applies the writes and queues the listeners before returning an already-completed task,
     * whereas a real commit's task completes later, after the server acknowledges it.
     */
    internal fun commit(writes: List<Write>): Task<Void> {
        try {
            synchronized(this) {
                val now = Timestamp.now()
                val staged = LinkedHashMap<String, Map<String, Any?>?>()
                for (w in writes) {
                    val old = if (w.path in staged) staged[w.path] else docs[w.path]
                    staged[w.path] = when (w.mode) {
                        Mode.SET -> merged(emptyMap(), w.data!!, false, now)
                        Mode.MERGE -> merged(old ?: emptyMap(), w.data!!, true, now)
                        Mode.UPDATE -> merged(
                            old ?: throw FirebaseFirestoreException(
                                "No document to update: ${w.path}", FirebaseFirestoreException.Code.NOT_FOUND
                            ),
                            w.data!!, false, now
                        )
                        Mode.DELETE -> null
                    }
                }
                staged.forEach { (path, data) -> if (data == null) docs.remove(path) else docs[path] = data }
            }
        } catch (e: FirebaseFirestoreException) {
            return Tasks.forException(e)
        }
        synchronized(this) { watches.toList() }.forEach { it.schedule() }
        return Tasks.forResult(null)
    }

    internal fun <T> watch(read: () -> T, content: (T) -> Any?, listener: EventListener<T>): ListenerRegistration =
        Watch(read, content, listener).also {
            synchronized(this) { watches.add(it) }
            it.schedule()
        }

    /** A listener; it is called with the current result whenever that differs from the last one it got. */
    private inner class Watch<T>(
        val read: () -> T,
        val content: (T) -> Any?,
        val listener: EventListener<T>
    ) : Runnable, ListenerRegistration {
        private val pending = AtomicBoolean()
        private var last: Any? = this

        fun schedule() {
            if (pending.compareAndSet(false, true)) Handler(Looper.getMainLooper()).post(this)
        }

        override fun run() {
            pending.set(false)
            if (synchronized(this@FirebaseFirestore) { this !in watches }) return
            val snapshot = read()
            val seen = content(snapshot)
            if (seen != last) {
                last = seen
                listener.onEvent(snapshot, null)
            }
        }

        override fun remove() {
            synchronized(this@FirebaseFirestore) { watches.remove(this) }
        }
    }

    companion object {
        private val store = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = store
    }
}

/** Writes [data] over [old]; with [deep], maps inside maps are merged too. */
internal fun merged(old: Map<String, Any?>, data: Map<*, *>, deep: Boolean, now: Timestamp): Map<String, Any?> {
    val out = LinkedHashMap(old)
    for ((k, v) in data) {
        val key = k.toString()
        val stored = old[key]
        @Suppress("UNCHECKED_CAST")
        out[key] = if (deep && v is Map<*, *> && stored is Map<*, *>) {
            merged(stored as Map<String, Any?>, v, true, now)
        } else {
            storedValue(v, stored, now)
        }
    }
    return out
}

/** The stored form of a written value: whole numbers as Long, Float as Double, Date as Timestamp. */
internal fun storedValue(v: Any?, stored: Any?, now: Timestamp): Any? = when (v) {
    is FieldValue -> v.resolve(stored, now)
    is Int -> v.toLong()
    is Short -> v.toLong()
    is Byte -> v.toLong()
    is Float -> v.toDouble()
    is Date -> Timestamp(v)
    is Map<*, *> -> merged(emptyMap(), v, false, now)
    is List<*> -> v.map { storedValue(it, null, now) }
    else -> v
}

/** A copy of a stored value, so that readers cannot change the store. */
internal fun copyOf(v: Any?): Any? = when (v) {
    is Map<*, *> -> v.entries.associateTo(LinkedHashMap()) { (k, x) -> k to copyOf(x) }
    is List<*> -> v.map(::copyOf)
    else -> v
}

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<FirebaseFirestore.Write>()

    private fun add(ref: DocumentReference, data: Map<*, *>?, mode: FirebaseFirestore.Mode) = apply {
        writes += FirebaseFirestore.Write(ref.path, data, mode)
    }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        add(documentRef, data, FirebaseFirestore.Mode.SET)

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions): WriteBatch =
        add(documentRef, data, FirebaseFirestore.Mode.MERGE)

    /**
     * The field name is stored as one literal key, whereas real Firestore reads dots in update
     * field names as paths into nested maps.
     */
    fun update(documentRef: DocumentReference, field: String, value: Any?): WriteBatch =
        add(documentRef, mapOf(field to value), FirebaseFirestore.Mode.UPDATE)

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch =
        add(documentRef, data, FirebaseFirestore.Mode.UPDATE)

    /**
     * The batch stays usable after commit and can be committed again, whereas a real WriteBatch
     * throws IllegalStateException once commit has been called.
     */
    fun commit(): Task<Void> = db.commit(writes.toList())
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

interface ListenerRegistration {
    fun remove()
}

enum class MetadataChanges { INCLUDE }

/** Writes apply at once, so no snapshot waits on pending writes. */
class SnapshotMetadata internal constructor() {
    /**
     * Always false, even straight after a local write, unlike real snapshots of writes the server
     * has not yet confirmed.
     */
    fun hasPendingWrites(): Boolean = false
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    enum class Code { NOT_FOUND }
}
