package com.galvoro.shop.ui

class ItemKeyLookup(private val key: Function1<Any?, Any?>, private val lazyItems: List<Any?>) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's key. An index outside lazyItems throws.
     */
    override fun invoke(index: Int): Any? {
        val item = lazyItems[index]
        return key.invoke(item)
    }
}
