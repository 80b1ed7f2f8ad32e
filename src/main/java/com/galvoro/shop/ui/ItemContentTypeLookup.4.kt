package com.galvoro.shop.ui

/** Maps an item index to the content type of the item at that index. */
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must be within items, or this throws IndexOutOfBoundsException.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
