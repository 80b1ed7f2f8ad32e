/*
 * Shows shop products as a live, searchable grid and counts the cart as quantities keyed by
 * product id. A snapshot listener keeps the product list current, and the grid shows only the
 * products whose name matches the search text. Cards change the shared quantity map through
 * QuickPOSProductItem, which also gets the coroutine scope and snackbar state. The bottom bar's
 * count and total are recomputed from that map on every recomposition. Pay turns every positive
 * quantity into a cart item, serializes the list with toCartJson and passes the string to onPay.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.launch

/**
 * Quick POS: tap product cards to fill the cart, then hand the cart on as JSON to confirm the
 * sale.
 */
@Composable
fun QuickPOSScreen(repository: AuthRepository, onBack: () -> Unit, onPay: (cartJson: String) -> Unit) {
    // Kept in a state map so that any quantity change recomposes the count, the total and the
    // cards.
    val cartQtyByProductId = remember { mutableStateMapOf<String, Int>() }
    val products = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // The Unit key registers the listener once for the screen's lifetime.
    DisposableEffect(Unit) {
        // The wrapper ends the registration when the screen leaves composition. On error the list
        // keeps its last value and a snackbar appears. Each document's id is added under "id", and
        // it overrides any "id" field in the data because the right-hand pair wins in map
        // addition.
        ListenerDisposable(FirebaseUtils.getShopCollection("products").addSnapshotListener { s, e ->
            if (e != null) scope.launch { showErrorSnackbar(snackbarHostState, e) }
            else products.value = s?.documents?.map { it.data.orEmpty() + ("id" to it.id) } ?: emptyList()
        })
    }

    // The query is trimmed, so an empty or all-space query matches every product; matching ignores
    // case.
    val shown = products.value.filter { productNameOf(it).contains(query.value.trim(), ignoreCase = true) }
    // Counts units, not distinct products: 2 of one product and 3 of another give 5.
    val cartCount = cartQtyByProductId.values.sum()
    // Prices come from the current product list. For example, sellPrice 50 with quantity 3 adds
    // 150, and a product that isn't in the cart adds 0.
    val cartTotal = products.value.sumOf { productPriceOf(it) * (cartQtyByProductId[productIdOf(it)] ?: 0) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("কুইক POS") },
                navigationIcon = { QuickPOSNavIcon(onBack) },
                actions = { QuickPOSClearCartIcon(cartQtyByProductId) }
            )
        },
        bottomBar = {
            BottomAppBar {
                // The weight pushes the Pay button to the end of the bar.
                Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                    Text("$cartCount টি পণ্য")
                    // Rounded only for display; the amount in the cart JSON is not rounded.
                    Text("৳${AppUtils.roundToTwo(cartTotal)}", fontWeight = FontWeight.Bold)
                }
                // Enabled only when at least one unit is in the cart.
                Button(
                    onClick = {
                        onPay(products.value.mapNotNull { p ->
                            val qty = cartQtyByProductId[productIdOf(p)] ?: 0
                            // Products with a quantity of zero or less are dropped, and the cart
                            // follows the order of the product list. The buy price is carried
                            // along through toNumber.
                            if (qty <= 0) null
                            else QuickPosCartItem(productIdOf(p), productNameOf(p), productPriceOf(p), qty, productImageUrlOf(p), AppUtils.toNumber(p["buyPrice"]))
                        }.toCartJson())
                    },
                    enabled = cartCount > 0,
                    modifier = Modifier.padding(end = 16.dp)
                ) { Text("পেমেন্ট") }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Every keystroke updates the query, which refilters the grid at once.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = { Text("পণ্য খুঁজুন") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp)
            )
            // Adaptive cells fit as many columns of at least 110dp as the width allows.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(110.dp),
                contentPadding = PaddingValues(12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Indexes into the filtered list, so each card gets the list and its position
                // rather than a single product.
                items(shown.size) { i -> QuickPOSProductItem(i, shown, cartQtyByProductId, scope, snackbarHostState) }
            }
        }
    }
}
