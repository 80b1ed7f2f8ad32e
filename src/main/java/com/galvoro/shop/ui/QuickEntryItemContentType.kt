/*
 * Turns a per-entry content type function into a lookup by index over items.
 */
package com.galvoro.shop.ui

private class QuickEntryItemContentType(
    private val contentType: (Map<String?, Any?>) -> Any?,
    private val items: List<Map<String?, Any?>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
