/*
 * Builds a live stock report from the products collection. One snapshot listener is registered
 * when the screen enters composition and removed when it leaves, and it refreshes both the stock
 * value and the product list. The low-stock and out-of-stock counts are then recomputed from that
 * list on every recomposition. The header shows four summary cards, and each product becomes one
 * lazy list row.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.utils.FirebaseUtils

/** Stock report: product count, stock value at buy price, low and out-of-stock counts, and a card per product. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InventoryReportScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val products = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val stockVal = remember { mutableLongStateOf(0L) }
    DisposableEffect(Unit) {
        // A failed snapshot arrives as null and is ignored, so the screen keeps the last data it
        // had.
        val registration = FirebaseUtils.getShopCollection("products").addSnapshotListener { s, _ ->
            if (s != null) {
                sumStockValue(s, stockVal)
                // The document id is added last, so it replaces any id field stored in the product
                // data.
                products.value = s.documents.map { it.data.orEmpty() + ("id" to it.id) }
            }
        }
        onDispose { registration.remove() }
    }
    // Each product becomes a stock and threshold pair, with stock falling back to the quantity
    // field and the threshold to 5. Stock 3 with no threshold is low, and stock 7 with threshold
    // 10 is low. Stock of 0 or below counts only as out, and stock 12 with threshold 5 counts as
    // neither.
    val stocks = products.value.map { (it["stock"] ?: it["quantity"]).toNumber() to (it["lowStock"] ?: 5).toNumber() }
    Scaffold(
        topBar = { TopAppBar(title = { Text("স্টক রিপোর্ট") }, navigationIcon = { NavigateBackIconButton(onBack) }) },
        bottomBar = { BottomAppBar { with(BottomAppBarContent(scope, snackbarHostState)) { invoke() } } },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(16.dp)) {
            item {
                Column(Modifier.padding(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SummaryStatCard(Modifier.weight(1f), "মোট পণ্য", "${products.value.size}", Icons.Default.Inventory2, MaterialTheme.colorScheme.primary)
                        SummaryStatCard(Modifier.weight(1f), "স্টক মূল্য", "৳ ${stockVal.longValue}", Icons.Default.Inventory2, Color(0xFF2E7D32))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        SummaryStatCard(Modifier.weight(1f), "কম স্টক", "${stocks.count { (s, low) -> s > 0 && s <= low }}", Icons.Default.Warning, Color(0xFFF57C00))
                        SummaryStatCard(Modifier.weight(1f), "স্টক শেষ", "${stocks.count { it.first <= 0 }}", Icons.Default.Warning, MaterialTheme.colorScheme.error)
                    }
                }
            }
            // Rows are addressed by position: InventoryItemContent gets the whole list plus the
            // index and is invoked with the lazy item scope as its receiver.
            items(products.value.size) { i -> InventoryItemContent(products.value)(this, i) }
        }
    }
}

@Composable
fun ItemMetric(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontSize = 12.sp)
    }
}

/**
 * Takes the total already formatted as text and only places a fixed label and the taka sign before
 * it.
 */
@Composable
fun InventoryStockValueContent(totalStockValue: String) {
    Text("মোট স্টক মূল্য ৳$totalStockValue", Modifier.fillMaxWidth().padding(8.dp), fontSize = 12.sp, color = MaterialTheme.colorScheme.onPrimaryContainer)
}
