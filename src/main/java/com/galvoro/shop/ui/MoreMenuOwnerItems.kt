/*
 * Emits the business-management rows of the menu and gates the owner-only rows on the isOwner flag
 * given at construction. The category and system settings rows always appear. Business profile,
 * staff, cash accounts and reports appear only for owners. Dividers are placed so that exactly one
 * separates each pair of adjacent rows, with none leading or trailing.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.SettingsApplications
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class MoreMenuOwnerItems(
    private val isOwner: Boolean,
    private val onNavigateToBusinessProfile: () -> Unit,
    private val onNavigateToStaffManagement: () -> Unit,
    private val onNavigateToAccountsManage: () -> Unit,
    private val onNavigateToCategory: () -> Unit,
    private val onNavigateToReports: () -> Unit,
    private val onNavigateToSettings: () -> Unit
) {
    @Composable
    operator fun invoke(menuContainer: ColumnScope) {
        // ব্যবসা ও স্টাফ ব্যবস্থাপনা
        if (isOwner) {
            MoreMenuItem(Icons.Default.Storefront, "ব্যবসার প্রোফাইল", Color(0xFF4CAF50), onClick = onNavigateToBusinessProfile)
            ItemDivider()
            MoreMenuItem(Icons.Default.People, "স্টাফ ম্যানেজমেন্ট", Color(0xFF00BCD4), onClick = onNavigateToStaffManagement)
            ItemDivider()
            // আর্থিক হিসাব ও অ্যাকাউন্টস
            MoreMenuItem(Icons.Default.AccountBalanceWallet, "ক্যাশ ও অ্যাকাউন্টস", Color(0xFF673AB7), onClick = onNavigateToAccountsManage)
            ItemDivider()
        }

        // ক্যাটাগরি ম্যানেজমেন্ট
        MoreMenuItem(Icons.Default.Category, "ক্যাটাগরি ম্যানেজ", Color(0xFFE91E63), onClick = onNavigateToCategory)

        // The divider goes before the reports row and inside this branch. Non-owners therefore see
        // category, one divider, then settings (2 rows, 1 divider), while owners get 6 rows and 5
        // dividers.
        if (isOwner) {
            ItemDivider()
            MoreMenuItem(Icons.Default.BarChart, "রিপোর্ট ড্যাশবোর্ড", Color(0xFFFF5722), onClick = onNavigateToReports)
        }

        ItemDivider()
        MoreMenuItem(Icons.Default.SettingsApplications, "সিস্টেম সেটিংস", Color(0xFF607D8B), onClick = onNavigateToSettings)
    }
}
