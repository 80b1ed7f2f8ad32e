package com.galvoro.shop.ui

/** Maps an item index to the key of the item at that index. */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = key(items[p1])
}
