package com.galvoro.shop.ui

/**
 * Returns null for every item, so every item gets the same null result.
 */
private object AccountItemNullType : Function1<Any?, kotlin.Nothing?> {
    override fun invoke(item: Any?) = null
}
