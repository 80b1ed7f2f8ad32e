package com.galvoro.shop.ui

import org.json.JSONArray
import org.json.JSONObject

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

/** The cart as QuickPOSScreen hands it to ConfirmSaleScreen: a JSON array of the fields above. */
fun List<QuickPosCartItem>.toCartJson(): String = JSONArray(map {
    JSONObject().put("id", it.id).put("name", it.name).put("price", it.price).put("qty", it.qty)
        .put("imageUrl", it.imageUrl).put("buyPrice", it.buyPrice)
}).toString()

/** Reads back toCartJson's text; null gives an empty cart. */
fun cartItemsFromJson(json: String?): List<QuickPosCartItem> {
    val array = JSONArray(json ?: return emptyList())
    return (0 until array.length()).map { i ->
        val o = array.getJSONObject(i)
        QuickPosCartItem(
            o.getString("id"), o.getString("name"), o.getDouble("price"), o.getInt("qty"),
            o.optString("imageUrl").ifBlank { null }, o.optDouble("buyPrice", 0.0)
        )
    }
}
