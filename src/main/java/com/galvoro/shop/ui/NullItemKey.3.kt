package com.galvoro.shop.ui

/** Default per-item lambda of the lazy list: yields null for every item. */
internal object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets null, so no item carries its own value.
     */
    override fun invoke(p1: Any?): Any? = null
}
