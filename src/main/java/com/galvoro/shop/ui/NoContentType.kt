package com.galvoro.shop.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object NoContentType :
    (Any?) -> Nothing? {
    override fun invoke(
        p1: Any?
    ): Nothing? {
        return null
    }
}
