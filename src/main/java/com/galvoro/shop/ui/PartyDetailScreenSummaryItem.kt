/*
 * Shows a row of two stat cards as a lazy list item: the number of transactions and the summed
 * total of those whose type mentions a sale. Both figures are worked out from the shared
 * transactions state on every composition.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Row with the transaction count and the total of all sale transactions.
 */
internal class PartyDetailScreenSummaryItem(
    private val transactions: MutableState<List<Map<String, Any>>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading .value here means the row recomposes whenever a new list is assigned to this
        // state.
        val transactionList = transactions.value
        // This is a substring test, so any type containing "sale" counts. A missing or non-numeric
        // totalAmount adds 0. For example, two sale rows of 100 and 50.5 plus one payment row give
        // 150.5.
        val saleTotal = transactionList.filter { it["type"]?.toString()?.contains("sale") == true }
            .sumOf { (it["totalAmount"] as? Number)?.toDouble() ?: 0.0
            }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            StatCard(
                label = "মোট লেনদেন",
                value = "${transactions.value.size}",
                modifier = Modifier.weight(1f)
            )
            StatCard(
                label = "\u09ae\u09cb\u099f \u0995\u09cd\u09b0\u09df",
                value = "৳${saleTotal.toInt()}",
                modifier = Modifier.weight(1f)
            )
        }
    }
}
