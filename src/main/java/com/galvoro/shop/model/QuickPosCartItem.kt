/*
 * Cart line holding unit sell price, quantity and buy price, with an optional image.
 */
package com.galvoro.shop.model

data class QuickPosCartItem(
    val id: String = "",
    val name: String = "",
    val price: Double = 0.0,
    val qty: Int = 0,
    val imageUrl: String? = null,
    val buyPrice: Double = 0.0
)
