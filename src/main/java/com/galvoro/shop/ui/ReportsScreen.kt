/*
 * Builds the reports menu from three groups of (title, icon, action) triples and draws each group
 * as one card of rows. Transaction reports pass a type key to onTransactionsFilter and party
 * reports pass a party label to onPartyFilter. The remaining rows call their own callbacks
 * directly. The column scrolls because the full list can be taller than the screen.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.AssignmentReturn
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** The reports hub: each row opens a report, a filtered book or a list. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReportsScreen(
    onBack: () -> Unit,
    onTransactionsFilter: (String) -> Unit,
    onAllTransactions: () -> Unit,
    onInventory: () -> Unit,
    onProfitLoss: () -> Unit,
    onPartyFilter: (String) -> Unit,
    onInventoryList: () -> Unit,
    onExpenseAnalysis: () -> Unit,
) {
    // The screen keeps no state; every row only calls back into the caller's navigation.
    Scaffold(topBar = { TopAppBar(title = { Text("রিপোর্ট") }, navigationIcon = { NavigateBackIconButton(onBack) }) }) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The groups are: transaction books by type, then profit, expense and stock reports,
            // then customer receivables and supplier payables. The type keys and the Bangla party
            // labels are passed through unchanged, so editing one changes what the callback
            // receives.
            listOf(
                listOf(
                    Triple("বিক্রয় রিপোর্ট", Icons.Default.PointOfSale, { onTransactionsFilter("sale") }),
                    Triple("ক্রয় রিপোর্ট", Icons.Default.ShoppingCart, { onTransactionsFilter("purchase") }),
                    Triple("খরচ রিপোর্ট", Icons.Default.MoneyOff, { onTransactionsFilter("expense") }),
                    Triple("টাকা গ্রহণ রিপোর্ট", Icons.Default.ArrowDownward, { onTransactionsFilter("payment_in") }),
                    Triple("টাকা প্রদান রিপোর্ট", Icons.Default.ArrowUpward, { onTransactionsFilter("payment_out") }),
                    Triple("রিটার্ন রিপোর্ট", Icons.Default.AssignmentReturn, { onTransactionsFilter("return") }),
                    Triple("সকল লেনদেন রিপোর্ট", Icons.Default.List, onAllTransactions),
                ),
                listOf(
                    Triple("লাভ-ক্ষতি রিপোর্ট", Icons.Default.TrendingUp, onProfitLoss),
                    Triple("খরচ বিশ্লেষণ", Icons.Default.PieChart, onExpenseAnalysis),
                    Triple("স্টক রিপোর্ট", Icons.Default.Inventory2, onInventory),
                    Triple("স্টক তালিকা", Icons.Default.Inventory, onInventoryList),
                ),
                listOf<Triple<String, ImageVector, () -> Unit>>(
                    Triple("পাওনা (গ্রাহক)", Icons.Default.People, { onPartyFilter("গ্রাহক") }),
                    Triple("দেনা (সরবরাহকারী)", Icons.Default.LocalShipping, { onPartyFilter("সরবরাহকারী") }),
                ),
            ).forEach { rows ->
                Card(Modifier.fillMaxWidth()) {
                    // Each triple is destructured into its parts. A divider goes before every row
                    // except the first, so a card with n rows gets n−1 dividers.
                    rows.forEachIndexed { i, (title, icon, onClick) ->
                        if (i > 0) ItemDivider()
                        // Every row uses the same orange tint; only the icon and title differ.
                        MoreMenuItem(icon, title, Color(0xFFFF5722), onClick = onClick)
                    }
                }
            }
        }
    }
}
