package com.galvoro.shop.ui

/**
 * Maps a list index to the content type of the item at that index.
 */
internal class AccountItemContentType(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any = contentType(items[index]) }
