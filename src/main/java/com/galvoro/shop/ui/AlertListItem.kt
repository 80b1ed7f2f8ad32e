/*
 * Draws one alert by list index and routes its click to a destination chosen by the alert's
 * "type".
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.AlertListItem(
    index: Int,
    items: List<Map<String, Any>>,
    onNavigateToParty: (String) -> Unit,
    onNavigateToProduct: (String) -> Unit,
    onNavigateToTransaction: (String) -> Unit,
) {
    val alert = items[index]
    NotificationItem(alert) {
        // An alert without an "id" entry makes the click do nothing.
        val id = alert["id"]?.toString() ?: return@NotificationItem
        // A type other than these three, or a missing one (read as "null"), is ignored.
        when (alert["type"].toString()) {
            "Stock" -> onNavigateToProduct(id)
            "Due" -> onNavigateToParty(id)
            "EMI" -> onNavigateToTransaction(id)
        }
    }
}
