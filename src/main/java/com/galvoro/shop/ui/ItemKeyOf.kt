package com.galvoro.shop.ui

class ItemKeyOf(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>
) : Function1<Int, Any?> {
  /**
   * p1 must be a valid index into items, otherwise items[p1] throws.
   */
  override fun invoke(p1: Int): Any? {
    return key(items[p1])
  }
}
