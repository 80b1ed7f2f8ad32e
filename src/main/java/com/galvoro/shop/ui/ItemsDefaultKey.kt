package com.galvoro.shop.ui

/**
 * Ignores its argument and always returns null, whatever item is passed.
 */
object ItemsDefaultKey : Function1<Any?, Any?> {
    @Override
    override fun invoke(it: Any?): Nothing? = null
}
