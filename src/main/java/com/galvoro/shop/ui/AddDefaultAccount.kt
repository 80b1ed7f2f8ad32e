/*
 * Adds one account document to the shop's accounts collection with a zero balance and a server
 * timestamp, swallowing any exception.
 */
package com.galvoro.shop.ui

import com.google.firebase.firestore.FieldValue
import com.galvoro.shop.utils.FirebaseUtils

internal suspend fun addDefaultAccount() {
    try {
        FirebaseUtils.getShopCollection("accounts").add(mapOf(
            "name" to "নগদ ক্যাশ",
            "balance" to 0.0,
            "createdAt" to FieldValue.serverTimestamp(),
            "servedBy" to "System"
        ))
    } catch (_: Exception) { }
}
