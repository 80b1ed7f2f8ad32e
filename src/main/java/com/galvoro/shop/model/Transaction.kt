/*
 * Sale summary that defaults to an incomplete cash payment with no customer name.
 */
package com.galvoro.shop.model

data class Transaction(
    val id: String = "",
    val totalAmount: Double = 0.0,
    val totalQuantity: Int = 0,
    val paymentType: String = "cash",
    val isComplete: Boolean = false,
    val customerName: String? = null
)
