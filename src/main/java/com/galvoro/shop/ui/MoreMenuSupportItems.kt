/*
 * Emits the support and information rows in a fixed order: four rows, each calling its own
 * constructor callback, with a divider between each pair. There is no role flag, so every user
 * sees the same rows.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDone
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class MoreMenuSupportItems(
    private val onNavigateToSupport: () -> Unit,
    private val onNavigateToDesktopWeb: () -> Unit,
    private val onNavigateToBackup: () -> Unit,
    private val onNavigateToAbout: () -> Unit
) {
    @Composable
    operator fun invoke(menuContainer: ColumnScope) {
        // সহায়তা ও তথ্য
        MoreMenuItem(Icons.Default.SupportAgent, "সাপোর্ট ও সাহায্য", Color(0xFFF44336), onClick = onNavigateToSupport)
        ItemDivider()

        // ডেস্কটপ ও ওয়েব ভার্সন
        MoreMenuItem(Icons.Default.Language, "ডেস্কটপ ও\u09dfেব ভার্সন", Color(0xFF1976D2), badge = "web.pos.example", onClick = onNavigateToDesktopWeb)
        ItemDivider()

        // The badges here are string literals, so this row shows its badge regardless of any sync
        // state, and the version badge below reads no build data.
        MoreMenuItem(Icons.Default.CloudDone, "ডেটা সিনক্রোনাইজেশন", Color(0xFF43A047), badge = "On", onClick = onNavigateToBackup)
        ItemDivider()

        MoreMenuItem(Icons.Default.Info, "অ্যাপ তথ্য", Color(0xFF757575), badge = "v1.2.5", onClick = onNavigateToAbout)
    }
}
