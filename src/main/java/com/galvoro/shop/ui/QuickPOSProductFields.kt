/*
 * Pulls the fields a quick POS card needs out of a product map, giving a blank or zero default
 * when a key is missing.
 */
package com.galvoro.shop.ui

import com.galvoro.shop.utils.AppUtils

// The fields a quick POS card reads from a product row (the document data plus its "id").

internal fun productIdOf(p: Map<String, Any>): String = p["id"]?.toString() ?: ""

/**
 * A missing name gives an empty string, and that still matches an empty search query.
 */
internal fun productNameOf(p: Map<String, Any>): String = p["name"]?.toString() ?: ""

/**
 * sellPrice wins over price when both exist, e.g. sellPrice 120 and price 100 give 120.
 */
internal fun productPriceOf(p: Map<String, Any>): Double = AppUtils.toNumber(p["sellPrice"] ?: p["price"])

/**
 * The three image keys are tried in order, and the first non-null one is used; a value that isn't
 * a String gives null rather than being converted.
 */
internal fun productImageUrlOf(p: Map<String, Any>): String? = (p["imageProduct"] ?: p["image"] ?: p["imageUrl"]) as? String
