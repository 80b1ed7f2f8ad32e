/*
 * Turns a per-item key function into an index-based one over the list.
 */
package com.galvoro.shop.ui

class ItemKey(private val key: (Any?) -> Any, private val items: List<Map<String, Any>>) : (Int) -> Any {
    @Override
    override fun invoke(it: Int): Any {
        val item = items[it]
        return key(item)
    }
}
