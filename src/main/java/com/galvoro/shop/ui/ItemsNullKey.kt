package com.galvoro.shop.ui

import kotlin.jvm.functions.Function1

/** Default content type for lazy list items: always null. */
private object ItemsNullKey : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
