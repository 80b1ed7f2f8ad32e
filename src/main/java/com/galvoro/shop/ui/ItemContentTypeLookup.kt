/*
 * Maps a list index to the content type computed from the item at that index.
 */
package com.galvoro.shop.ui

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val lazyItems: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = lazyItems[index]
        return contentType.invoke(item)
    }
}
