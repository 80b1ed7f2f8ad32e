package com.galvoro.shop.ui

/**
 * Turns a per-item key function into a per-index one. The index must fall within items, or the
 * list lookup throws.
 */
class KeyAtIndex(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
