package com.galvoro.shop.ui

import kotlin.jvm.functions.Function1

/**
 * Maps every item to null regardless of its argument, never anything else.
 */
object ItemKeyDefault : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
