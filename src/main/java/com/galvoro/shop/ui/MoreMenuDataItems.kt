/*
 * Emits the data and utility rows of the menu, each wired to its matching constructor callback:
 * backup/import for owners only, then bill design, notebook and calculator.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Note
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Print
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class MoreMenuDataItems(
    private val isOwner: Boolean,
    private val onNavigateToDataImport: () -> Unit,
    private val onNavigateToBillDesign: () -> Unit,
    private val onNavigateToNotebook: () -> Unit,
    private val onNavigateToCalculator: () -> Unit
) {
    @Composable
    operator fun invoke(menuContainer: ColumnScope) {
        // ডাটা এবং ইউটিলিটি
        if (isOwner) {
            MoreMenuItem(Icons.Default.CloudDownload, "ডেটা ব্যাকআপ/ইম্পোর্ট", Color(0xFF009688), onClick = onNavigateToDataImport)
            // This divider sits inside the owner branch so that non-owners get no leading divider
            // above the bill design row.
            ItemDivider()
        }
        MoreMenuItem(Icons.Default.Print, "রশিদ ডিজাইন (Bill)", Color(0xFF3F51B5), onClick = onNavigateToBillDesign)
        ItemDivider()
        MoreMenuItem(Icons.AutoMirrored.Filled.Note, "পার্সোনাল নোটবুক", Color(0xFF795548), onClick = onNavigateToNotebook)
        ItemDivider()
        MoreMenuItem(Icons.Default.Calculate, "ক্যালকুলেটর", Color(0xFF455A64), onClick = onNavigateToCalculator)
    }
}
