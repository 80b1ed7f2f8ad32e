/*
 * Product record in which every field has a default, so it can be built with no arguments.
 */
package com.galvoro.shop.model

data class Product(
    val id: String = "",
    val name: String = "",
    val model: String = "",
    val barcode: String = "",
    val stock: Int = 0,
    val buyPrice: Double = 0.0,
    val sellPrice: Double = 0.0,
    val category: String = ""
)
