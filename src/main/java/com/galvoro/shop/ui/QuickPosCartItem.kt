package com.galvoro.shop.ui

/**
 * buyPrice is 0.0 unless a caller passes one.
 */
data class QuickPosCartItem(
    val id: String,
    val name: String,
    val price: Double,
    val qty: Int,
    val imageUrl: String?,
    val buyPrice: Double = 0.0
)
