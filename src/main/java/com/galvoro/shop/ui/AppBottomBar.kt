package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The four tab screens and More share this bar; the tab of the screen showing it is selected. */
@Composable
fun AppBottomBar(
    selected: AppBottomTab,
    onNavigateToHome: () -> Unit,
    onNavigateToTransactions: () -> Unit,
    onNavigateToParty: () -> Unit,
    onNavigateToInventory: () -> Unit,
    onNavigateToMore: () -> Unit,
) {
    val items = listOf(
        AppBottomItem("হোম", Icons.Filled.Home, AppBottomTab.Home, onNavigateToHome),
        AppBottomItem("লেনদেন", Icons.Filled.ReceiptLong, AppBottomTab.Transactions, onNavigateToTransactions),
        AppBottomItem("পার্টি", Icons.Filled.People, AppBottomTab.Party, onNavigateToParty),
        AppBottomItem("স্টক", Icons.Filled.Inventory, AppBottomTab.Inventory, onNavigateToInventory),
        AppBottomItem("আরও", Icons.Filled.Menu, AppBottomTab.More, onNavigateToMore),
    )
    NavigationBar {
        items.forEach { item ->
            NavigationBarItem(
                selected = item.tab == selected,
                onClick = item.onClick,
                icon = { Icon(item.icon, contentDescription = null) },
                label = { Text(item.label) }
            )
        }
    }
}
