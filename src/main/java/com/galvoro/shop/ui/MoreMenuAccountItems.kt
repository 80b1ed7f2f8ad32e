/*
 * Holds two navigation callbacks and, when invoked as a function during composition, emits a
 * profile row and then a subscription row, with one divider between them.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardMembership
import androidx.compose.material.icons.filled.ManageAccounts
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class MoreMenuAccountItems(
    private val onNavigateToAccount: () -> Unit,
    private val onNavigateToSubscription: () -> Unit
) {
    @Composable
    operator fun invoke(menuContainer: ColumnScope) {
        // ইউজার প্রোফাইল ও সাবস্ক্রিপশন
        MoreMenuItem(Icons.Default.ManageAccounts, "আমার প্রোফাইল", Color(0xFF2196F3), onClick = onNavigateToAccount)
        ItemDivider()

        // The badge text is a fixed literal and does not change with any state this class holds.
        MoreMenuItem(Icons.Default.CardMembership, "প্লাটিনাম সাবস্ক্রিপশন", Color(0xFFFF9800), badge = "Life Time", onClick = onNavigateToSubscription)
    }
}
