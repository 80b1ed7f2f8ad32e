/*
 * Sums stock times buy price across the snapshot's documents and stores the total in the dashboard
 * state.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableDoubleState

import com.google.firebase.firestore.QuerySnapshot

internal suspend fun sumInventoryValue(
    querySnapshot: QuerySnapshot,
    dashboardInventoryValue: MutableDoubleState,
) {
    var total = 0.0
    for (doc in querySnapshot.documents) {
        val stock = toNumber(doc.get("stock"))
        // Tries the lowercase field name next, then falls back to zero.
        val buyPrice = toNumber(doc.get("buyPrice") ?: doc.get("buyprice") ?: 0)
        total += (stock * buyPrice)
    }
    setDashboardInventoryValue(dashboardInventoryValue, total)
}
