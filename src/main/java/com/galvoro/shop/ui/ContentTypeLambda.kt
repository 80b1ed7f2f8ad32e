package com.galvoro.shop.ui

class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Reads the item at index; unlike ItemKeyLambda, the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
