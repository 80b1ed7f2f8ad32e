/*
 * Adapts a per-item content-type lambda into an index lookup over the list.
 */
package com.galvoro.shop.ui

class ItemContentTypeAt(
    private val contentType: (item: NoteItem) -> String?,
    private val items: List<NoteItem>
) : (Int) -> String? {
    override fun invoke(index: Int): String? {
        return contentType(items[index])
    }
}
