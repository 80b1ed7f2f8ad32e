/*
 * Adapts an item-based content-type function to an index lookup by fetching the item at that
 * position first.
 */
package com.galvoro.shop.ui

class ItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Map<String, Any>>) : (Int) -> Any? {
    @Override
    override fun invoke(index: Int): Any? {
        val item = items.get(index)
        return contentType(item)
    }
}
