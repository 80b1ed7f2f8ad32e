package com.galvoro.shop.ui

import kotlin.jvm.functions.Function1

/** Maps an index to the key of the item at that index in [items]. */
private class ItemKeyFunction(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * An index outside the bounds of items throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
