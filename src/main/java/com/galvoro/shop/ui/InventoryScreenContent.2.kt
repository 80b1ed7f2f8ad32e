package com.galvoro.shop.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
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
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the inventory screen's shared state and callbacks; invoke() draws the search header, the
 * product list and, when set, the restock and damage dialogs. Snackbars go through scope for the
 * restock input check and through coroutineScope elsewhere.
 */
private class InventoryScreenContent(
    private val coroutineScope: CoroutineScope,
    val filtered: List<Map<String, Any>>,
    val onAddItem: (Map<String, Any>) -> Unit,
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
     * The dialogs are drawn after the Column in the same composable, so they appear only while
     * productToRestock or productToDamage is non-null.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {

    Column(
        Modifier
            .fillMaxSize()
            .padding(bottom = padding.calculateBottomPadding())
            .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.4f)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Search and filter header
        val shape = RoundedCornerShape(bottomStart = 20.dp, bottomEnd = 20.dp)
        Surface(shape = shape, color = MaterialTheme.colorScheme.surface, shadowElevation = 0.dp) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The query updates on every keystroke, and the trailing icon only raises
                // showScanner.
                OutlinedTextField(
                    value = query.value,
                    onValueChange = { query.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    trailingIcon = {
                        IconButton(onClick = { showScanner.value = true }) {
                            Icon(Icons.Default.QrCodeScanner, null)
                        }
                    }
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box {
                        TextButton(onClick = { showCategoryFilter.value = true }) {
                            Text(selectedCategory.value)
                        }
                        DropdownMenu(
                            expanded = showCategoryFilter.value,
                            onDismissRequest = { showCategoryFilter.value = false }
                        ) {
                            // Picking a category also closes the menu; an empty category list
                            // gives an empty menu.
                            dbCategories.value.forEach { category ->
                                DropdownMenuItem(
                                    text = { Text(category) },
                                    onClick = {
                                        selectedCategory.value = category
                                        showCategoryFilter.value = false
                                    }
                                )
                            }
                        }
                    }
                    // This toggles showStatusFilter and shows the current status text; no menu is
                    // attached here.
                    TextButton(onClick = { showStatusFilter.value = !showStatusFilter.value }) {
                        Text(selectedStockStatus.value)
                    }
                }
            }
        }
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
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 90.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(filtered) { item ->
                    Card(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A product with no "name" key shows a blank label.
                            Text(item["name"]?.toString() ?: "", Modifier.weight(1f))
                            IconButton(onClick = { onAddItem(item) }) {
                                Icon(Icons.Default.Add, null)
                            }
                            // Setting these fields opens the matching dialog drawn after the list.
                            IconButton(onClick = { productToRestock.value = item }) {
                                Icon(Icons.Default.Inventory2, null)
                            }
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
            val buyPriceD = (restockProd["buyPrice"] as? Number)?.toDouble() ?: 0.0
            // These states are not keyed on restockProd, so they reset only when productToRestock
            // goes back to null and the block leaves composition.
            var quantity by remember { mutableStateOf("") }
            // A missing, non-numeric or non-positive buyPrice leaves the price field empty instead
            // of prefilling "0.0".
            var price by remember { mutableStateOf(if (buyPriceD > 0) buyPriceD.toString() else "") }
            var isSubmitting by remember { mutableStateOf(false) }
            var paymentMethod by remember { mutableStateOf("none") }
            var isConfirmed  by remember { mutableStateOf(false) }
            var paidAmount   by remember { mutableStateOf(0.0) }
            var dueAmount    by remember { mutableStateOf(0.0) }
            var supplierName by remember { mutableStateOf("") }
            var supplierNote by remember { mutableStateOf("") }
            var supplierMenuExpanded by remember { mutableStateOf(false) }

            // Remembered per product, yet it still reads the latest paidAmount because the
            // delegated locals are captured as their State objects.
            val commitRestock: () -> Job = remember(coroutineScope, restockProd) {
                {
                    // Set before launching so Confirm is disabled at once; the finally clears it
                    // even if the job is cancelled.
                    isSubmitting = true
                    coroutineScope.launch {
                        try {
                            // Only the paid part leaves the cash balance; the due part is never
                            // taken from it.
                            if (paidAmount > 0.0) {
                                cashAccountBalance.value = cashAccountBalance.value - paidAmount
                            }
                            // Resetting isConfirmed before clearing the product leaves the step
                            // flag back at the quantity step.
                            isConfirmed = false
                            productToRestock.value = null
                        } finally {
                            isSubmitting = false
                        }
                    }
                }
            }

            // Two steps: quantity and price first, then payment once isConfirmed is true.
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
                            Text("Back")
                        }
                    },
                    title = { Text("Payment") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("Cash: ${cashAccountBalance.value}")
                            Text("Paid: $paidAmount")
                            Text("Due: $dueAmount")
                            // Supplier fields appear only for "due", which step one picks whenever
                            // dueAmount is above zero.
                            if (paymentMethod == "due") {
                                Box {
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
                                    DropdownMenu(
                                        expanded = supplierMenuExpanded,
                                        onDismissRequest = { supplierMenuExpanded = false }
                                    ) {
                                        // A supplier without a name adds a blank entry, and
                                        // picking it keeps Confirm disabled while something is
                                        // due.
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
                                scope.launch { snackbarHostState.showSnackbar("Invalid quantity or price") }
                            } else {
                                val total = qty * unitPrice
                                // Example: 3 × 50.0 = 150.0 with a cash balance of 100.0 gives
                                // paid 100.0 and due 50.0. A negative balance counts as 0, so the
                                // whole total becomes due.
                                paidAmount = minOf(total, cashAccountBalance.value.coerceAtLeast(0.0))
                                dueAmount = total - paidAmount
                                // "cash" is chosen only when the balance covers the full total.
                                paymentMethod = if (dueAmount > 0.0) "due" else "cash"
                                isConfirmed = true
                            }
                        }) {
                            Text("Next")
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { productToRestock.value = null }) {
                            Text("Cancel")
                        }
                    },
                    title = { Text("Restock") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text(restockProd["name"]?.toString() ?: "")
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
            var isSubmitting by remember { mutableStateOf(false) }
            // A missing stock value gives 0, so no quantity can pass the check; a fractional stock
            // is truncated.
            val maxStock = (damageProd["stock"] as? Number)?.toInt() ?: 0

            AlertDialog(
                onDismissRequest = { if (!isSubmitting) productToDamage.value = null },
                confirmButton = {
                    Button(
                        onClick = {
                            val qty = qtyInput.toIntOrNull() ?: 0
                            if (qty <= 0 || qty > maxStock) {
                                coroutineScope.launch { snackbarHostState.showSnackbar("Invalid quantity") }
                            } else {
                                // Disables both buttons and outside dismissal until the job
                                // finishes.
                                isSubmitting = true
                                coroutineScope.launch {
                                    try {
                                        // Clearing the product closes the dialog and drops the
                                        // remembered qtyInput.
                                        productToDamage.value = null
                                    } finally {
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
                        Text("Cancel")
                    }
                },
                title = { Text("Damage") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(damageProd["name"]?.toString() ?: "")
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
