package com.galvoro.shop.ui

/**
 * Turns a per-item content type function into a per-index one. An index outside items throws.
 */
class ContentTypeAtIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
