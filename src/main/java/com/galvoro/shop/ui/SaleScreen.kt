/*
 * Runs a point-of-sale cart over a live product grid and keeps a draft sale transaction in step
 * with it. SaleScreen listens to the shop's products, reloads an existing draft's items when given
 * an id, and shows one tile per product whose buttons lead to changeQty. changeQty is the only
 * writer here. It computes the new quantity, writes the item document and the draft's totals, and
 * only then updates the cart state. The product list, cart, draft id and busy flag are owned by
 * SaleScreen and passed down, and changeQty drops any change while an earlier one is still
 * writing.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * The sale cart on a product grid. Every change is written at once to a draft transaction
 * (created on the first add), so a held bill reopens here by its id with its cart.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SaleScreen(authRepository: AuthRepository, focusTxId: String = "", onBack: () -> Unit, onOpenCheckout: (String) -> Unit) {
    // Each product is its document's fields plus its document id under "id". The id is added last,
    // so it overrides any stored "id" field, and the grid, totals and changeQty all look products
    // up by it.
    val products = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // Maps product id to quantity. changeQty removes an entry rather than keeping it at zero.
    val cart = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    // Keyed on focusTxId, so a new focus id resets it. Blank means no draft exists yet, and the
    // first add fills it in.
    val transactionId = remember(focusTxId) { mutableStateOf(focusTxId) }
    // True while changeQty is writing. It blocks further changes and disables checkout until the
    // write finishes or fails.
    val isUpdatingCart = remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    // The listener replaces the whole product list on every snapshot. A null snapshot leaves the
    // last list in place.
    DisposableEffect(Unit) {
        TxListenerDisposable(FirebaseUtils.getShopCollection("products").addSnapshotListener { snap, _ ->
            if (snap != null) products.value = snap.documents.map { it.data.orEmpty() + ("id" to it.id) }
        })
    }
    // Reopening a held bill rebuilds the cart from the draft's items subcollection, and a blank id
    // skips this so the cart stays empty. Each item is keyed by its productId field, falling back
    // to the item's document id, and its quantity is truncated to an Int.
    LaunchedEffect(focusTxId) {
        if (focusTxId.isBlank()) return@LaunchedEffect
        try {
            cart.value = FirebaseUtils.getShopCollection("transactions").document(focusTxId).collection("items").get().await()
                .documents.associate { (it.getString("productId") ?: it.id) to AppUtils.toNumber(it.get("quantity")).toInt() }
        } catch (e: Exception) {
            // A failed read leaves the cart as it was and shows the error text, or a fixed
            // fallback when the exception has no message.
            snackbarHostState.showSnackbar(e.message ?: "কার্ট লোড করা যায়নি")
        }
    }

    // Recomputed on every recomposition, so it follows each cart and product change.
    val cartCount = cart.value.values.sum()
    // Uses each product's current sellPrice, and cart ids with no matching product add nothing.
    // Two of a 50 product and one of a 20 product give 120.
    val cartTotal = products.value.sumOf { AppUtils.toNumber(it["sellPrice"]) * (cart.value[it["id"].toString()] ?: 0) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("নতুন বিক্রয়") },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") } }
            )
        },
        bottomBar = {
            BottomAppBar {
                Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                    Text("$cartCount টি পণ্য")
                    Text("৳${AppUtils.formatPrice(cartTotal)}", fontWeight = FontWeight.Bold)
                }
                // Enabled only with items in the cart and no write in flight, so checkout never
                // receives the draft id while a change to it is still being written.
                Button(
                    onClick = { onOpenCheckout(transactionId.value) },
                    enabled = cartCount > 0 && !isUpdatingCart.value,
                    modifier = Modifier.padding(end = 16.dp)
                ) { Text("চেকআউট") }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyVerticalGrid(
            columns = GridCells.Adaptive(150.dp),
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keyed by product id so each tile keeps its identity when a snapshot reorders the
            // list. The id is always present because the listener adds it.
            items(products.value.size, key = { products.value[it]["id"]!! }) { i ->
                SaleGridItemContent(products.value, scope, authRepository, cart, products, snackbarHostState, isUpdatingCart, transactionId)(this, i)
            }
        }
    }
}

/**
 * Builds the minus-button handler, which is a change of -1 through changeQty with all the screen's
 * shared state passed along.
 */
fun decrementAction(
    id: String,
    scope: CoroutineScope,
    products: MutableState<List<Map<String, Any?>>>,
    cart: MutableState<Map<String, Int>>,
    snackbarHostState: SnackbarHostState,
    isUpdatingCart: MutableState<Boolean>,
    transactionId: MutableState<String>,
    authRepository: AuthRepository
): () -> Unit = { changeQty(scope, products, cart, snackbarHostState, isUpdatingCart, transactionId, authRepository, id, -1) }

/**
 * Adds delta to the product's cart quantity and writes it to the draft: the item document (deleted
 * at 0) and the draft's running quantity and total. Ignored while an earlier change is being
 * written.
 */
fun changeQty(
    scope: CoroutineScope,
    products: MutableState<List<Map<String, Any?>>>,
    cart: MutableState<Map<String, Int>>,
    snackbarHostState: SnackbarHostState,
    isUpdatingCart: MutableState<Boolean>,
    transactionId: MutableState<String>,
    authRepository: AuthRepository,
    id: String,
    delta: Int
) {
    // A product missing from the list is ignored, so no item is ever written without its name and
    // prices.
    val product = products.value.firstOrNull { it["id"] == id } ?: return
    // The new quantity is computed before the checks, so a decrement at zero gives -1 and is
    // rejected below.
    val qty = (cart.value[id] ?: 0) + delta
    // A change made while another is writing is dropped, not queued.
    if (isUpdatingCart.value || qty < 0) return
    // Set before launching, so a second tap in the same frame already sees the flag.
    isUpdatingCart.value = true
    scope.launch {
        try {
            // At zero the entry is removed, not stored. With {a=2}, a decrement of a leaves an
            // empty cart.
            val newCart = if (qty > 0) cart.value + (id to qty) else cart.value - id
            // Prices come from the latest product list at write time, the same source cartTotal
            // uses.
            val priceOf = { pid: String -> AppUtils.toNumber(products.value.firstOrNull { it["id"] == pid }?.get("sellPrice")) }
            // The draft holds the whole cart's totals, not just this product's. With a at 2 x 50
            // and b at 1 x 20, draftQty is 3 and draftTotal is AppUtils.roundToTwo(120.0).
            val draft = mutableMapOf<String, Any>(
                "draftQty" to newCart.values.sum(),
                "draftTotal" to AppUtils.roundToTwo(newCart.entries.sumOf { priceOf(it.key) * it.value }),
                "updatedAt" to FieldValue.serverTimestamp()
            )
            val transactions = FirebaseUtils.getShopCollection("transactions")
            // The first add creates the draft; createdAt keeps it in the list ordered by it.
            if (transactionId.value.isBlank()) {
                // document() only makes a new id and writes nothing. The id is stored before the
                // writes, so every later change on this screen reuses the same draft.
                transactionId.value = transactions.document().id
                // These fields are written only when the draft is created. The merge below leaves
                // them untouched on later changes.
                draft += mapOf(
                    "type" to "sale", "isComplete" to false, "isHeld" to false, "createdAt" to FieldValue.serverTimestamp(),
                    "servedBy" to ShopSession.currentUserName, "sellerUid" to (authRepository.getCurrentUser()?.uid ?: "")
                )
            }
            val txRef = transactions.document(transactionId.value)
            // The item document is named by the product id, so a product has at most one item per
            // draft and each write replaces it.
            val itemRef = txRef.collection("items").document(id)
            if (qty > 0) {
                val name = product["name"]?.toString() ?: ""
                // A full set, not a merge, replaces the item. The snapshots record the name and
                // prices as sold, and 3 at 50 stores a totalPrice of roundToTwo(150.0).
                itemRef.set(mapOf(
                    "productId" to id, "name" to name, "nameSnapshot" to name,
                    "sellPriceSnapshot" to priceOf(id), "buyPriceSnapshot" to AppUtils.toNumber(product["buyPrice"]),
                    "quantity" to qty, "totalPrice" to AppUtils.roundToTwo(priceOf(id) * qty),
                    "timestamp" to FieldValue.serverTimestamp()
                )).await()
            } else {
                // A quantity of zero removes the item, matching the removed cart entry.
                itemRef.delete().await()
            }
            // Written after the item, so the running totals follow it. The merge keeps the fields
            // set when the draft was created.
            txRef.set(draft, SetOptions.merge()).await()
            // The cart changes only after both writes succeed, so after a failure the displayed
            // quantity stays as it was.
            cart.value = newCart
        } catch (e: Exception) {
            snackbarHostState.showSnackbar(e.message ?: "কার্ট আপডেট ব্যর্থ")
        } finally {
            // Cleared on success and failure alike, so taps are accepted again.
            isUpdatingCart.value = false
        }
    }
}

/**
 * Suspends until the fixed out-of-stock snackbar closes, so it must be called from a coroutine.
 */
suspend fun showStockMessage(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("দুঃখিত, পর্যাপ্ত স্টক নেই")
}

/** A product tile: image, name, price and stock; an add button, or − qty + once in the cart. */
@Composable
fun ProductGridItem(product: Map<String, Any?>, qty: Int, onDec: () -> Unit, onInc: () -> Unit, onAdd: () -> Unit) {
    val name = product["name"]?.toString() ?: ""
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            (product["imageProduct"] as? String)?.takeIf { it.isNotBlank() }?.let {
                AsyncImage(model = it, contentDescription = name, modifier = Modifier.fillMaxWidth().height(90.dp))
            }
            Text(name, fontWeight = FontWeight.Bold, maxLines = 2)
            Text("৳${AppUtils.formatPrice(AppUtils.toNumber(product["sellPrice"]))}", color = MaterialTheme.colorScheme.primary)
            Text("স্টক: ${AppUtils.formatPrice(AppUtils.toNumber(product["stock"]))}", style = MaterialTheme.typography.bodySmall)
            // Zero means the product is not in the cart, so a single add button takes the
            // stepper's place.
            if (qty == 0) {
                OutlinedButton(onClick = onAdd, modifier = Modifier.fillMaxWidth()) { Text("যোগ করুন") }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onDec) { Icon(Icons.Default.Remove, "কমান") }
                    Text("$qty", Modifier.weight(1f), fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    IconButton(onClick = onInc) { Icon(Icons.Default.Add, "বাড়ান") }
                }
            }
        }
    }
}
