package com.galvoro.shop.ui

/**
 * imageUrl may be null; buyPrice is 0.0 unless it is given.
 */
internal data class QuickPosCartItem(
    val id: String,
    val name: String,
    val price: Double,
    val qty: Int,
    val imageUrl: String?,
    val buyPrice: Double = 0.0,
)
