package com.galvoro.shop.ui

// Resolves the content type of the item at a list position.
class ItemTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items' bounds throws, like any List get.
        val item = items[index]
        return contentType(item)
    }
}
