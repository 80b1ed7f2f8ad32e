/*
 * Lists products live from Firestore and narrows them by search text, category and stock status.
 * Four snapshot listeners feed shared state with the products, category names, chosen cash account
 * and suppliers; all four are registered together once and removed together on dispose. The filter
 * runs on each recomposition over the latest product list. The result, along with all the state,
 * goes to InventoryScreenContent, while the scanner sheet writes a scanned code straight into the
 * search text.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import com.google.firebase.firestore.Query

/**
 * The stock list: the products filtered by search text (name or barcode, typed or scanned), stock
 * status and category. onProductClick(null) adds a product, an item opens its detail.
 */
@Composable
fun InventoryScreen(
    onNavigateDashboard: () -> Unit,
    onNavigateTransactions: () -> Unit,
    onNavigateParty: () -> Unit,
    onNavigateMore: () -> Unit,
    onProductClick: (Map<String, Any?>?) -> Unit,
    onPurchaseClick: (String, String) -> Unit
) {
    val showStatusFilter = remember { mutableStateOf(false) }
    // All means no status filter. The filter also knows Stock Out and Low Stock, and any other
    // value lets every product through.
    val selectedStockStatus = remember { mutableStateOf("All") }
    val query = remember { mutableStateOf("") }
    val showScanner = remember { mutableStateOf(false) }
    val showCategoryFilter = remember { mutableStateOf(false) }
    val dbCategories = remember { mutableStateOf<List<String>>(emptyList()) }
    val selectedCategory = remember { mutableStateOf("All") }
    val itemsData = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Starts true and is cleared only by the first non-null products snapshot.
    val loading = remember { mutableStateOf(true) }
    val productToRestock = remember { mutableStateOf<Map<String, Any>?>(null) }
    val productToDamage = remember { mutableStateOf<Map<String, Any>?>(null) }
    val cashAccountBalance = remember { mutableStateOf(0.0) }
    val cashAccountId = remember { mutableStateOf("") }
    val cashAccountName = remember { mutableStateOf("") }
    val suppliersData = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    DisposableEffect(Unit) {
        val registrations = listOf(
            FirebaseUtils.getShopCollection("products").addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    // The document id is added last, so it replaces any id field in the data.
                    itemsData.value = snapshot.documents.map { it.data.orEmpty() + ("id" to it.id) }
                    loading.value = false
                }
            },
            FirebaseUtils.getShopCollection("categories").orderBy("createdAt", Query.Direction.DESCENDING)
                .addSnapshotListener { snapshot, _ ->
                    if (snapshot != null) dbCategories.value = snapshot.documents.mapNotNull { it.getString("name") }
                },
            // The cash account as the add-item form picks it: a cash-like name, else the first
            FirebaseUtils.getShopCollection("accounts").addSnapshotListener { snapshot, _ ->
                val list = snapshot?.documents.orEmpty().map { it.data.orEmpty() + ("id" to it.id) }
                // For accounts named Bank and Petty Cash, the second is chosen because its name
                // contains Cash, ignoring case. With no match, the first account is used; with no
                // accounts, the three states keep their old values.
                val acc = list.firstOrNull { acc ->
                    val name = acc["name"] as? String ?: ""
                    listOf("Cash", "নগদ", "ক্যাশ").any { name.contains(it, ignoreCase = true) }
                } ?: list.firstOrNull()
                if (acc != null) {
                    cashAccountId.value = acc["id"].toString()
                    cashAccountName.value = acc["name"] as? String ?: ""
                    // Refreshed on each accounts snapshot, so the balance follows changes made
                    // elsewhere.
                    cashAccountBalance.value = AppUtils.toNumber(acc["balance"])
                }
            },
            FirebaseUtils.getShopCollection("suppliers").addSnapshotListener { snapshot, _ ->
                if (snapshot != null) suppliersData.value = snapshot.documents.map { it.data.orEmpty() + ("id" to it.id) }
            }
        )
        onDispose { registrations.forEach { it.remove() } }
    }

    // The status rules are those of the header's counters.
    val text = query.value.trim()
    // Stock is read from the stock field only when it is a Number, so a missing or text value
    // counts as 0.0 and shows under Stock Out. Search matches a trimmed substring of the name or
    // barcode, ignoring case; for example, 12 matches barcode 8901234. The category must match
    // exactly. Low Stock covers stock from 0.01 to 5.0 inclusive, so 5 is low and 5.5 is not.
    val filtered = itemsData.value.filter { p ->
        val stock = (p["stock"] as? Number)?.toDouble() ?: 0.0
        (text.isEmpty() || listOf(p["name"], p["barcode"]).any { it?.toString()?.contains(text, ignoreCase = true) == true }) &&
            (selectedCategory.value == "All" || p["category"] == selectedCategory.value) &&
            when (selectedStockStatus.value) {
                "Stock Out" -> stock <= 0.0
                "Low Stock" -> stock in 0.01..5.0
                else -> true
            }
    }

    // The Inventory tab gets an empty handler, so tapping it here does nothing.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
        bottomBar = {
            AppBottomBar(AppBottomTab.Inventory, onNavigateDashboard, onNavigateTransactions, onNavigateParty, {}, onNavigateMore)
        }
    ) { padding ->
        InventoryScreenContent(
            scope, filtered, onProductClick, showStatusFilter, selectedStockStatus, query, showScanner,
            showCategoryFilter, dbCategories, selectedCategory, itemsData, loading, productToRestock, productToDamage,
            snackbarHostState, cashAccountBalance, cashAccountId, cashAccountName, suppliersData, scope
        )(padding)
    }

    // A scanned code replaces the search text and closes the sheet, so the list then shows the
    // products whose name or barcode contains that code.
    if (showScanner.value) {
        ModalBottomSheet(onDismissRequest = { showScanner.value = false }) {
            BarcodeScanner { code ->
                query.value = code
                showScanner.value = false
            }
        }
    }
}
