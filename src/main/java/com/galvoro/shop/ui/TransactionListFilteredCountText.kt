/*
 * Shows how many transactions matched the search, and draws nothing at all while the query text is
 * empty.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class TransactionListFilteredCountText(
    private val filtered: List<Map<String, Any?>>,
    private val query: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Reading query.value during composition subscribes this text to the query, so it
        // recomposes as the user types.
        if (query.value.isNotEmpty()) {
                    Text(
                        text = "${filtered.size} টি পাওয়া গেছে",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 10.sp
                    )
                }
    }
}
