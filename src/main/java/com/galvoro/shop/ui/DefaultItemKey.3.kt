package com.galvoro.shop.ui

/**
 * Ignores the item it is given and always returns null.
 */
object DefaultItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
