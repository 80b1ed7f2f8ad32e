/*
 * Draws an inventory screen in Jetpack Compose: a header with stock-status and category menus, a
 * search field, stat tiles and an active-filter line, then the product list, followed by a restock
 * dialog and a damage dialog. The filter and search controls only write into MutableState objects
 * the caller owns. The list drawn is the filtered parameter, a plain List fixed for this instance.
 * Setting productToRestock or productToDamage to a product map opens the matching dialog, and
 * setting it back to null closes it. Restocking runs a quantity-and-price step, then a payment
 * step, then hands the purchase to SubmitPurchase; damage subtracts stock with one Firestore
 * increment.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.utils.FirebaseUtils
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds the caller's MutableState objects rather than copies, so every write below changes the
 * caller's state directly. invoke() reads .value during composition, so changes to these states
 * recompose this content.
 *
 * Holds the inventory screen's shared state and callbacks; invoke() draws the search header, the
 * product list and, when set, the restock and damage dialogs. Snackbars go through scope for the
 * restock input check and through coroutineScope elsewhere.
 */
internal class InventoryScreenContent(
    private val coroutineScope: CoroutineScope,
    val filtered: List<Map<String, Any>>,
    val onProductClick: (Map<String, Any>?) -> Unit,
    val showStatusFilter: MutableState<Boolean>,
    val selectedStockStatus: MutableState<String>,
    val query: MutableState<String>,
    val showScanner: MutableState<Boolean>,
    val showCategoryFilter: MutableState<Boolean>,
    val dbCategories: MutableState<List<String>>,
    val selectedCategory: MutableState<String>,
    val itemsData: MutableState<List<Map<String, Any>>>,
    val loading: MutableState<Boolean>,
    val productToRestock: MutableState<Map<String, Any>?>,
    val productToDamage: MutableState<Map<String, Any>?>,
    val snackbarHostState: SnackbarHostState,
    val cashAccountBalance: MutableState<Double>,
    val cashAccountId: MutableState<String>,
    val cashAccountName: MutableState<String>,
    val suppliersData: MutableState<List<Map<String, Any>>>,
    val scope: CoroutineScope
) {
    /**
     * Only the bottom inset of padding is used here, because the header applies its own status bar
     * padding at the top. Both dialogs are emitted after the outer Column closes, so they compose
     * beside the screen content rather than inside the list.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {

    // The surface colour at 40% alpha is painted behind the header and the list together.
    Column(
        Modifier
            .fillMaxSize()
            .padding(bottom = padding.calculateBottomPadding())
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.4f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

    // statusBarsPadding pushes the title and controls below the system status bar, since the outer
    // Column adds no top padding.
    Column(modifier = Modifier.statusBarsPadding().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
      Text(text = "ইনভেন্টরি স্টক", modifier = Modifier.padding(horizontal = 16.dp, vertical =
          12.dp), color =
          MaterialTheme.colorScheme.onSurface, fontSize = 22.sp, fontWeight =
          FontWeight.ExtraBold)
      // Search takes all width left after the two 44dp buttons and the 10dp spacers, through its
      // weight of 1.
      Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically) {
        // The Box wraps the button and its menu so that DropdownMenu anchors to the button's
        // position.
        Box(contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false) {
          IconButton(onClick = { showStatusFilter.value = true },
              modifier = Modifier.size(44.dp).background(color =
                  MaterialTheme.colorScheme.primary.copy(alpha = 0.08F), shape = CircleShape)) {
            Icon(imageVector = Icons.Default.FilterList, contentDescription = null, tint =
                MaterialTheme.colorScheme.primary)
          }
          // The menu's open state lives in the caller's showStatusFilter, so dismissing or picking
          // an entry must set it back to false.
          DropdownMenu(expanded = showStatusFilter.value, onDismissRequest =
              { showStatusFilter.value = false }, modifier =
              Modifier.background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))) {
            // A pick writes one of three exact strings, and the stat tiles below write the same
            // strings. "All" is what the active-filter row treats as no status filter.
            listOf("All", "Stock Out", "Low Stock").forEach { status ->
              DropdownMenuItem(text = { Text(text = status) }, onClick = {
                selectedStockStatus.value = status
                showStatusFilter.value = false })
            }
          }
        }
        Spacer(modifier = Modifier.width(10.dp))
        // Each keystroke goes straight into the caller's query; this class does no searching
        // itself.
        OutlinedTextField(value = query.value, onValueChange = { query.value = it },
            modifier = Modifier.weight(weight = 1F, fill = true).height(52.dp),
            textStyle = TextStyle(fontSize = 14.sp),
            placeholder = { Text(text = "Search", fontSize = 14.sp) },
            leadingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
              IconButton(onClick = { showScanner.value = true }) {
                // The scanner button only raises showScanner; this class draws no scanner.
                Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = null)
              }
            }, singleLine =
                true, shape = RoundedCornerShape(20.dp), colors =
                OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5F),
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha =
                0.3F), focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = Color.Transparent))
        Spacer(modifier = Modifier.width(10.dp))
        // Same Box anchoring as the status menu, so the category menu opens at its button.
        Box(contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false) {
          IconButton(onClick = { showCategoryFilter.value = true },
              modifier = Modifier.size(44.dp).background(color =
                  MaterialTheme.colorScheme.primary.copy(alpha = 0.08F), shape = CircleShape)) {
            Icon(imageVector = Icons.Default.Category, contentDescription = null, tint =
                MaterialTheme.colorScheme.primary)
          }
          // Entries are "All" followed by dbCategories in their stored order, read on each
          // recomposition. A pick writes selectedCategory and closes the menu.
          DropdownMenu(expanded = showCategoryFilter.value, onDismissRequest =
              { showCategoryFilter.value = false }, modifier =
              Modifier.background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))) {
            (listOf("All") + dbCategories.value).forEach { category ->
              DropdownMenuItem(text = { Text(text = category) }, onClick = {
                selectedCategory.value = category
                showCategoryFilter.value = false })
            }
          }
        }
      }
      Spacer(modifier = Modifier.height(14.dp))
      Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top) {
        // The counts run over itemsData, the full list, so they ignore the current query and
        // filters. For stocks [0, 3, 5.5, missing] the tiles show total 4, out 2, low 1.
        val totalItems = itemsData.value.size
        // Items without a numeric stock value count as zero stock.
        val outOfStock = itemsData.value.count {
          ((it.get("stock") as? Number)?.toDouble() ?: 0.0) <= 0.0 }
        // Low stock means a stock from 0.01 to 5.0 inclusive. So 5.0 counts as low, while 5.5
        // counts in neither tile.
        val lowStock = itemsData.value.count { ((it.get("stock") as? Number)?.toDouble() ?: 0.0) >= 0.01 && ((it.get("stock") as? Number)?.toDouble() ?: 0.0) <= 5.0 }
        // The total tile resets both filters. The other two tiles set only the status, so a chosen
        // category stays in force.
        InventoryStatCard(title = "মোট", value = totalItems.toString(), color =
            MaterialTheme.colorScheme.primary, modifier = Modifier.weight(weight = 1F, fill =
            true), onClick = { selectedStockStatus.value = "All"
            selectedCategory.value = "All" })
        InventoryStatCard(title = "আউট", value = outOfStock.toString(), color =
            MaterialTheme.colorScheme.error, modifier = Modifier.weight(weight = 1F, fill =
            true), onClick = { selectedStockStatus.value = "Stock Out" })
        InventoryStatCard(title = "অল্প", value = lowStock.toString(), color =
            Color(4294278144L), modifier = Modifier.weight(weight = 1F, fill = true), onClick =
            { selectedStockStatus.value = "Low Stock" })
        // This tile is weighted 1.1 against 1 for the stat tiles. Tapping it calls onProductClick
        // with null, whereas the list rows pass their own product map.
        Surface(modifier = Modifier.weight(weight = 1.1F, fill = true).clickable(enabled = true,
            onClick = { onProductClick(null) }), shape = RoundedCornerShape(12.dp), color =
            MaterialTheme.colorScheme.primary, tonalElevation =
            0.dp, shadowElevation = 0.dp, border = null) {
          Icon(imageVector = Icons.Default.Add, contentDescription = null, tint =
              MaterialTheme.colorScheme.onPrimary)
        }
      }
      // The row appears only while at least one filter differs from "All".
      if (selectedCategory.value != "All" || selectedStockStatus.value != "All") {
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
          Icon(imageVector = Icons.Default.Tune, contentDescription = null, modifier =
              Modifier.size(12.dp), tint = MaterialTheme.colorScheme.primary)
          Spacer(modifier = Modifier.width(4.dp))
          // An empty label stands for "All", so only the filters in force show. Status "Low Stock"
          // with category "Tea" reads "Active: Low Stock  - Tea". Category "Tea" alone reads
          // "Active:   - Tea".
          val statusLabel = if (selectedStockStatus.value != "All") selectedStockStatus.value else ""
          val categoryLabel = if (selectedCategory.value != "All") " - ${selectedCategory.value}" else ""
          Text(text = "Active: $statusLabel $categoryLabel", color =
              MaterialTheme.colorScheme.primary, fontSize = 10.sp, fontWeight =
              FontWeight.Bold)
          Spacer(modifier = Modifier.width(8.dp))
          // One tap on this text resets both filters, which also hides this row on the next
          // recomposition.
          Text(text = "(সব মুছুন)", modifier = Modifier.clickable(enabled = true, onClick =
              { selectedCategory.value = "All"
              selectedStockStatus.value = "All" }), color =
              MaterialTheme.colorScheme.error, fontSize = 10.sp)
        }
      }
    }
        // Below this spacer, loading is checked first, so the spinner hides the list even when
        // filtered has items. The empty state appears only once loading is false.
        Spacer(
            Modifier
                .height(12.dp)
        )

        // Product List
        if (loading.value) {
            // Loading state
            Box(
                Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
            }
        } else if (filtered.isEmpty()) {
            // Empty state
            Box(
                Modifier
                    .fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Shown when loading is false and filtered holds no items, whatever filters caused
                // that.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(
                        Icons.Default.Inventory2,
                        null,
                        modifier = Modifier
                            .size(64.dp),
                        tint = MaterialTheme.colorScheme.outlineVariant
                    )
                    Spacer(
                        Modifier
                            .height(12.dp)
                    )
                    Text(
                        "কোনো পণ্য পাওয়া যায়নি",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        } else {
            // Bottom padding of 90dp leaves scrollable space after the last card.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 90.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // No key is given, so rows are identified by position. Each row's click lambdas
                // capture that row's own map.
                items(filtered) { item ->
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A missing name shows empty text. Non-string values appear through
                            // toString.
                            Text(item["name"]?.toString() ?: "", Modifier.weight(1f))
                            // Passes this row's map to the same callback the header tile calls
                            // with null.
                            IconButton(onClick = { onProductClick(item) }) {
                                Icon(Icons.Default.Add, null)
                            }
                            // Putting the map into productToRestock is what opens the restock
                            // dialog further down.
                            IconButton(onClick = { productToRestock.value = item }) {
                                Icon(Icons.Default.Inventory2, null)
                            }
                            // Likewise, putting the map into productToDamage opens the damage
                            // dialog.
                            IconButton(onClick = { productToDamage.value = item }) {
                                Icon(Icons.Default.Delete, null)
                            }
                        }
                    }
                }
            }
        }

    }

        // ── Restock Dialog ──
        productToRestock.value?.let { restockProd ->
            val buyPrice = (restockProd["buyPrice"] as? Number)?.toDouble() ?: 0.0
            // These remember calls sit inside the let, so they exist only while a product is set.
            // Clearing productToRestock drops them, and the next opening starts with a blank
            // quantity and a fresh price.
            var quantity by remember { mutableStateOf("") }
            // The price is prefilled only for a positive buyPrice: 45 becomes "45.0". A missing,
            // non-numeric or zero buyPrice leaves the field empty.
            var price by remember { mutableStateOf(if (buyPrice > 0) buyPrice.toString() else "") }
            // The flag is kept as a MutableState object so the same object can go to
            // SubmitPurchase, while isSubmitting reads and writes it by delegation.
            val submitting = remember { mutableStateOf(false) }
            var isSubmitting by submitting
            // Stays "none" until the Next step sets it to "cash" or "due".
            var paymentMethod by remember { mutableStateOf("none") }
            var isConfirmed  by remember { mutableStateOf(false) }
            // paidAmount and dueAmount are both computed by the Next step and only displayed in
            // the payment step.
            var paidAmount   by remember { mutableStateOf(0.0) }
            var dueAmount    by remember { mutableStateOf(0.0) }
            var supplierName by remember { mutableStateOf("") }
            var supplierNote by remember { mutableStateOf("") }
            var supplierMenuExpanded by remember { mutableStateOf(false) }

            // The lambda is rebuilt only when coroutineScope or restockProd changes. It reads
            // quantity, price, paidAmount and the supplier fields through their delegates when
            // called, so it sees current values without being rebuilt. It returns the launched
            // Job.
            val commitRestock: () -> Job = remember(coroutineScope, restockProd) {
                {
                    // Set before launching, so from the next recomposition the Confirm and Back
                    // buttons are disabled and dismissal is ignored.
                    isSubmitting = true
                    coroutineScope.launch {
                        try {
                            // Saved as a purchase: stock up, the paid part off the cash account
                            // (whose listener refreshes the balance), the due part to the supplier
                            // picked by name, or to a new one for a name not in the list.
                            val qty = quantity.toIntOrNull() ?: 0
                            // This re-parses the same strings the Next step already checked. Those
                            // fields are hidden during the payment step, so they hold the checked
                            // values.
                            val unitPrice = price.toDoubleOrNull() ?: 0.0
                            // Matching is exact string equality on each supplier's name. A typed
                            // name found in no supplier map gives an empty id.
                            val supplierId = suppliersData.value.firstOrNull { it["name"] == supplierName }?.get("id")?.toString() ?: ""
                            // Arguments are positional, and several are wrapped in fresh
                            // mutableStateOf holders. The total goes as text: 3 at 12.5 gives
                            // "37.5". The date is today in "dd MMM, yyyy" for the default locale.
                            // The onNavigateBack lambda clears both isConfirmed and
                            // productToRestock, which closes the dialog and drops its remembered
                            // state.
                            SubmitPurchase(qty, snackbarHostState, onNavigateBack = {
                                isConfirmed = false
                                productToRestock.value = null
                            }, submitting, mutableStateOf((qty * unitPrice).toString()), mutableStateOf(paidAmount.toString()),
                                mutableStateOf(supplierId), mutableStateOf(dueAmount), mutableStateOf(supplierName), mutableStateOf(""),
                                mutableStateOf(restockProd["name"]?.toString() ?: ""), mutableStateOf(restockProd["id"].toString()), cashAccountName,
                                mutableStateOf(SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).format(Date())),
                                mutableStateOf(supplierNote), cashAccountId).submit()
                        } finally {
                            // Runs whether submit returns or throws, so the buttons re-enable
                            // after a failure.
                            isSubmitting = false
                        }
                    }
                }
            }

            // isConfirmed chooses which of two AlertDialogs shows, and both read the same
            // remembered state, so Back keeps the entries. Confirm is enabled only when not
            // submitting, a method is set, and either nothing is due or a supplier name is given.
            // With 180 due and a blank name it stays disabled.
            if (isConfirmed) {
                // Payment step
                AlertDialog(
                    onDismissRequest = { if (!isSubmitting) isConfirmed = false },
                    confirmButton = {
                        Button(
                            onClick = { commitRestock() },
                            enabled = !isSubmitting && paymentMethod != "none" &&
                                (dueAmount <= 0.0 || supplierName.isNotBlank())
                        ) {
                            Text("Confirm")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { isConfirmed = false }, enabled = !isSubmitting) {
                            // Back is disabled during submission and returns to the quantity step
                            // with the entries kept.
                            Text("Back")
                        }
                    },
                    title = { Text("Payment") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The balance appears as the raw Double text, for example 1250.0.
                            Text("Cash: ${cashAccountBalance.value}")
                            Text("Paid: $paidAmount")
                            Text("Due: $dueAmount")
                            // The supplier fields appear only when the Next step found an amount
                            // due.
                            if (paymentMethod == "due") {
                                Box {
                                    // Free text; choosing from the dropdown overwrites whatever
                                    // was typed.
                                    OutlinedTextField(
                                        value = supplierName,
                                        onValueChange = { supplierName = it },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        trailingIcon = {
                                            IconButton(onClick = { supplierMenuExpanded = true }) {
                                                Icon(Icons.Default.ArrowDropDown, null)
                                            }
                                        }
                                    )
                                    // Anchored to the Box, so the menu opens under the supplier
                                    // field.
                                    DropdownMenu(
                                        expanded = supplierMenuExpanded,
                                        onDismissRequest = { supplierMenuExpanded = false }
                                    ) {
                                        // One entry per supplier map, in list order. A supplier
                                        // without a name gives an empty entry.
                                        suppliersData.value.forEach { supplier ->
                                            val name = supplier["name"]?.toString() ?: ""
                                            DropdownMenuItem(
                                                text = { Text(name) },
                                                onClick = {
                                                    supplierName = name
                                                    supplierMenuExpanded = false
                                                }
                                            )
                                        }
                                    }
                                }
                                // The note is handed to SubmitPurchase as typed, and it may be
                                // empty.
                                OutlinedTextField(
                                    value = supplierNote,
                                    onValueChange = { supplierNote = it },
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                        }
                    },
                    shape = RoundedCornerShape(24.dp),
                    containerColor = MaterialTheme.colorScheme.surface
                )
            } else {
                // Quantity and price step
                AlertDialog(
                    onDismissRequest = { if (!isSubmitting) productToRestock.value = null },
                    confirmButton = {
                        Button(onClick = {
                            val qty = quantity.toIntOrNull() ?: 0
                            val unitPrice = price.toDoubleOrNull() ?: 0.0
                            if (qty <= 0 || unitPrice <= 0.0) {
                                // Unparsable text falls back to 0, so "abc" or "2.5" as quantity
                                // is rejected here and the dialog stays on this step.
                                scope.launch { snackbarHostState.showSnackbar("Invalid quantity or price") }
                            } else {
                                // An Int times a Double yields a Double: 3 × 12.5 = 37.5.
                                val total = qty * unitPrice
                                // Payment is capped by the cash balance, floored at zero. For a
                                // total of 500: a balance of 320 pays 320 and leaves 180 due; a
                                // balance of 800 pays 500 and leaves 0 due; a balance of -50 pays
                                // 0 and leaves 500 due.
                                paidAmount = minOf(total, cashAccountBalance.value.coerceAtLeast(0.0))
                                dueAmount = total - paidAmount
                                // Any amount due selects "due", which shows the supplier fields
                                // and requires a supplier name.
                                paymentMethod = if (dueAmount > 0.0) "due" else "cash"
                                // Switches this same dialog block to the payment step; nothing is
                                // written yet.
                                isConfirmed = true
                            }
                        }) {
                            Text("Next")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { productToRestock.value = null }) {
                            // Closes at once and drops the entries, since it clears the product
                            // that keeps the remember calls alive.
                            Text("Cancel")
                        }
                    },
                    title = { Text("Restock") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(restockProd["name"]?.toString() ?: "")
                            // Parsed with toIntOrNull, so only whole numbers pass the Next check.
                            OutlinedTextField(
                                value = quantity,
                                onValueChange = { quantity = it },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true
                            )
                            OutlinedTextField(
                                value = price,
                                onValueChange = { price = it },
                                modifier = Modifier.fillMaxWidth(),
                                singleLine = true
                            )
                        }
                    },
                    shape = RoundedCornerShape(24.dp),
                    containerColor = MaterialTheme.colorScheme.surface
                )
            }
        }

        // ── Damage Dialog ──
        productToDamage.value?.let { damageProd ->
            var qtyInput by remember { mutableStateOf("") }
            // Remembered inside the let, so the input and the flag reset each time the dialog
            // closes.
            var isSubmitting by remember { mutableStateOf(false) }
            // toInt truncates, so a stock of 7.9 allows at most 7. A missing or non-numeric stock
            // gives 0, which makes every entry fail the range check.
            val maxStock = (damageProd["stock"] as? Number)?.toInt() ?: 0

            // Dismissing is ignored while the write is pending, so the dialog cannot close
            // mid-update.
            AlertDialog(
                onDismissRequest = { if (!isSubmitting) productToDamage.value = null },
                confirmButton = {
                    Button(
                        onClick = {
                            val qty = qtyInput.toIntOrNull() ?: 0
                            if (qty <= 0 || qty > maxStock) {
                                // Accepts 1 through maxStock only. Text such as "2.5" parses to 0
                                // and is rejected here.
                                coroutineScope.launch { snackbarHostState.showSnackbar("Invalid quantity") }
                            } else {
                                // Set before launching so Confirm and Cancel disable while the
                                // update is in flight.
                                isSubmitting = true
                                // Launched on coroutineScope, so the write is tied to that scope's
                                // lifetime.
                                coroutineScope.launch {
                                    try {
                                        // The damaged quantity leaves the stock in one awaited
                                        // write; the inventory's listener shows the new stock.
                                        FirebaseUtils.getShopCollection("products").document(damageProd["id"].toString())
                                            .update("stock", FieldValue.increment(-qty.toDouble())).await()
                                        // Reached only after await succeeds. If the update throws,
                                        // this line is skipped and the dialog stays open with its
                                        // input.
                                        productToDamage.value = null
                                    } finally {
                                        // Runs on success and on failure alike, so Confirm always
                                        // re-enables.
                                        isSubmitting = false
                                    }
                                }
                            }
                        },
                        enabled = !isSubmitting
                    ) {
                        Text("Confirm")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { productToDamage.value = null }, enabled = !isSubmitting) {
                        // Cancel is disabled during submission, like Confirm.
                        Text("Cancel")
                    }
                },
                title = { Text("Damage") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(damageProd["name"]?.toString() ?: "")
                        // Shows the truncated integer that bounds the allowed quantity.
                        Text("Stock: $maxStock")
                        OutlinedTextField(
                            value = qtyInput,
                            onValueChange = { qtyInput = it },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true
                        )
                    }
                },
                shape = RoundedCornerShape(24.dp),
                containerColor = MaterialTheme.colorScheme.surface
            )
        }
    }
}
