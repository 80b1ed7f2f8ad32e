package com.galvoro.shop.ui

// Default lookup: yields null for every item.
object NullItemKey : (Any?) -> Any? {
    /**
     * A stateless object, so one instance can serve every list.
     */
    override fun invoke(it: Any?): Any? = null
}
