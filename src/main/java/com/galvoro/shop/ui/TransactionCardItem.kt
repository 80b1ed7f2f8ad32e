/*
 * Renders one entry of a transaction list as a TransactionCard, with a remembered
 * OpenTransactionAction as its click handler.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/** Lazy list items block: [TransactionCard] per [items] entry. */
private class TransactionCardItem(
    private val items: List<Map<String, Any>>,
    private val onOpenTransaction: (Map<String, Any>, String, String) -> Unit
) {

    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items; an index past the end throws.
        val item = items[i]
        // Keyed on the item and the callback, so the click action is rebuilt only when either one
        // changes.
        val onClick = remember(item, onOpenTransaction) {
            OpenTransactionAction(item, onOpenTransaction)
        }
        TransactionCard(item, onClick)
    }
}
