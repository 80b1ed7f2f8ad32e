package com.galvoro.shop.ui

// Orders alerts by ascending "priority".
class PriorityComparator : Comparator<Map<String, Any>> {
    override fun compare(first: Map<String, Any>, second: Map<String, Any>): Int {
        // Throws when "priority" is missing or not an Int.
        val p0 = first["priority"] as Int
        val p1 = second["priority"] as Int
        return p0.compareTo(p1)
    }
}
