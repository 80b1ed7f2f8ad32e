/*
 * Loads the current stock of the cart's products and the party's three newest transactions from
 * the shop's Firestore collections into the given states. Both lookups share one try block, so a
 * failing stock query also skips the transaction lookup.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.Query
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.tasks.await

internal suspend fun loadSaleData(
    cartItems: List<QuickPosCartItem>,
    productStockMap: MutableState<Map<String, Double>>,
    partyId: MutableState<String>,
    partyTransactions: MutableState<List<Map<String, Any>>>
) {
    try {
        if (cartItems.isNotEmpty()) {
            // Blank ids are dropped. If none remain, the stock query is skipped and the map keeps
            // its old value.
            val ids = cartItems.map { it.id }.filter { it.isNotBlank() }
            if (ids.isNotEmpty()) {
                val snapshot = FirebaseUtils.getShopCollection("products")
                    .whereIn(FieldPath.documentId(), ids)
                    .get().await()
                // A missing stock field reads as 0.0, and cart ids with no product document get no
                // entry.
                productStockMap.value = snapshot.documents.associate { doc ->
                    doc.id to (doc.getDouble("stock") ?: 0.0)
                }
            }
        }
        if (partyId.value.isNotEmpty()) {
            val snapshot = FirebaseUtils.getShopCollection("transactions")
                .whereEqualTo("partyId", partyId.value)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(3)
                .get().await()
            // Each map gains its document id under "id", which replaces any stored field of that
            // name.
            partyTransactions.value = snapshot.documents.map { doc ->
                doc.data?.plus("id" to doc.id) ?: emptyMap()
            }
        }
    } catch (e: Exception) {
        // A failed lookup leaves the previous values in place
    }
}
