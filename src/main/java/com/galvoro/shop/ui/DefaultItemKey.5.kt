package com.galvoro.shop.ui

/**
 * Always yields null, so no item gets a custom key.
 */
object DefaultItemKey : Function1<Any?, Any?> {
  override fun invoke(p1: Any?): Any? {
    return null
  }
}
