/*
 * Refreshes two pieces of sales-invoice state from Firestore, one after the other. First it loads
 * stock figures for the products in the cart, keyed by product document id. Then it loads the
 * party's three newest transactions. Each MutableState is written only after its own query
 * succeeds. An exception at any point jumps to the catch, so a failed stock query also skips the
 * transaction lookup.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.tasks.await

internal suspend fun loadSalesInvoiceData(
    cartItems: MutableState<List<QuickPosCartItem>>,
    productStockMap: MutableState<Map<String, Double>>,
    partyId: MutableState<String>,
    partyTransactions: MutableState<List<Map<String, Any>>>
) {
    try {
        // Firestore rejects whereIn with an empty list, so an empty cart skips the stock query and
        // keeps the old map.
        if (cartItems.value.isNotEmpty()) {
            productStockMap.value = FirebaseUtils.getShopCollection("products")
                .whereIn(FieldPath.documentId(), cartItems.value.map { it.id })
                .get().await().documents.associate {
                    // A product with no stock field counts as 0.0; products the query doesn't
                    // return are left out of the map.
                    it.id to (it.getDouble("stock") ?: 0.0)
                }
        }

        if (partyId.value.isNotEmpty()) {
            // Each transaction map gets its document id under "id", which replaces any stored
            // field of that name. A document with no data becomes an empty map.
            partyTransactions.value = FirebaseUtils.getShopCollection("transactions")
                .whereEqualTo("partyId", partyId.value)
                .orderBy("createdAt", Query.Direction.DESCENDING)
                .limit(3)
                .get().await().documents.map { it.data?.plus("id" to it.id) ?: emptyMap() }
        }
    } catch (e: Exception) {
        // A failed lookup leaves the current state as it is
    }
}
