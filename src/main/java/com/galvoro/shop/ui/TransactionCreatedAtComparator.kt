/*
 * Sorts transaction maps newest first by createdAt; entries whose createdAt is missing or not a
 * Timestamp go last.
 */
package com.galvoro.shop.ui

import com.google.firebase.Timestamp

class TransactionCreatedAtComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val t2 = ((o2 as Map<String, Any?>)["createdAt"] as? Timestamp)?.toDate()
        val t1 = ((o1 as Map<String, Any?>)["createdAt"] as? Timestamp)?.toDate()
        return compareValues(t2, t1)
    }
}
