package com.galvoro.shop.ui

// Resolves the key of the item at a list position.
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when index is outside 0 until items.size.
        val item = items[index]
        return key(item)
    }
}
