package com.galvoro.shop.ui

/**
 * Maps every item to null, whatever it is, so no item gets a key of its own.
 */
object DefaultItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
