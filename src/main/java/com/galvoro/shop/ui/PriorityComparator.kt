/*
 * Sorts alert maps by their "priority" entry.
 */
package com.galvoro.shop.ui

// Orders alerts by ascending "priority".
class PriorityComparator : Comparator<Map<String, Any>> {
    /**
     * Each map must hold an Int under "priority", or the cast throws; for priorities 1 and 3 the
     * result is negative, so the first map sorts earlier.
     */
    override fun compare(first: Map<String, Any>, second: Map<String, Any>): Int {
        val firstPriority = first["priority"] as Int
        val secondPriority = second["priority"] as Int
        return firstPriority.compareTo(secondPriority)
    }
}
