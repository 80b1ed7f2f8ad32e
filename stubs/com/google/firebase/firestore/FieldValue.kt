// Stand-in for the Cloud Firestore value helpers: write sentinels (FieldValue), the document-id
// field path, set options and the cache read source.
package com.google.firebase.firestore

import com.google.firebase.Timestamp

/** A value worked out when the write is committed, from the field's stored value. */
abstract class FieldValue private constructor() {
    internal abstract fun resolve(stored: Any?, now: Timestamp): Any?

    private class Increment(val by: Number) : FieldValue() {
        override fun resolve(stored: Any?, now: Timestamp): Any = when {
            stored is Long && by is Long -> stored + by
            stored is Number -> stored.toDouble() + by.toDouble()
            else -> by
        }
    }

    companion object {
        private val SERVER_TIMESTAMP = object : FieldValue() {
            // Gives the local commit time, whereas real Firestore writes the server's time.
            override fun resolve(stored: Any?, now: Timestamp) = now
        }

        @JvmStatic
        fun serverTimestamp(): FieldValue = SERVER_TIMESTAMP

        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun increment(l: Double): FieldValue = Increment(l)
    }
}

/** A field name, or (name == null) the document id. */
class FieldPath internal constructor(internal val name: String?) {
    internal fun of(id: String, data: Map<String, Any?>): Any? = if (name == null) id else data[name]

    internal fun isIn(data: Map<String, Any?>): Boolean = name == null || data.containsKey(name)

    companion object {
        private val DOCUMENT_ID = FieldPath(null)

        @JvmStatic
        fun documentId(): FieldPath = DOCUMENT_ID
    }
}

/** The only option the app sets: merge into the stored document instead of replacing it. */
class SetOptions private constructor() {
    companion object {
        private val MERGE = SetOptions()

        @JvmStatic
        fun merge(): SetOptions = MERGE
    }
}

/** The in-memory store plays the local cache, so a cache read serves the stored document. */
enum class Source { CACHE }
