package com.galvoro.shop.ui

/**
 * Turns a per-item contentType into an index lookup; out-of-range indexes throw.
 */
class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
