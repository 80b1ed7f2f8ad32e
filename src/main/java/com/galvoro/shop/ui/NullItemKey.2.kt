package com.galvoro.shop.ui

/**
 * Gives every item the same null key, whatever the item is.
 */
object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
