/*
 * Turns a list index into the key of the note there, for LazyColumn item keys.
 */
package com.galvoro.shop.ui

class NoteItemKeyAt(
    private val key: (item: NoteItem) -> String,
    private val items: List<NoteItem>
) : (Int) -> String {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): String {
        return key(items[index])
    }
}
