/*
 * Shows a form for adding or editing a shop product, fed while on screen by live Firestore
 * listeners for accounts and categories. Form values are rememberSaveable strings bound to text
 * fields through ProductField, while dialog and cash-account state use plain remember. When
 * productId is non-blank, a one-shot fetch fills the fields from the stored product document.
 * Saving hands the MutableState holders themselves, plus the parsed buy price, to saveProduct, so
 * that function can read and write form, loading and shortfall state. The shortfall dialog only
 * sets shortfallChoice and closes, and any choice other than "none" shows ShortfallChoiceCard
 * above the save button.
 */
package com.galvoro.shop.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import coil.compose.AsyncImage
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.Query
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import androidx.compose.foundation.BorderStroke

/**
 * A null productId means add mode. Any non-null id shows the delete action, including a blank one;
 * confirming it then skips Firestore and only navigates back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddItemScreen(
    productId: String? = null,
    onNavigateBack: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Numeric inputs are kept as raw strings and are parsed with AppUtils.toNumber only when they
    // are read, so partial input like "12." never breaks typing.
    val itemName = rememberSaveable { mutableStateOf("") }
    val buyPrice = rememberSaveable { mutableStateOf("") }
    val sellPrice = rememberSaveable { mutableStateOf("") }
    val stockCount = rememberSaveable { mutableStateOf("") }
    // Holds the stock as loaded in edit mode and is passed to saveProduct next to the edited
    // stock; it stays 0.0 for a new product.
    val originalStockCount = rememberSaveable { mutableStateOf(0.0) }
    val barcode = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf("") }
    // The same default is used when a loaded document has no unit.
    val unit = rememberSaveable { mutableStateOf("পিস") }
    // The same "5" is used when a loaded document has no lowStock field.
    val lowStockLimit = rememberSaveable { mutableStateOf("5") }
    // The picked image and stored URL use plain remember, so unlike the text fields they reset
    // when the activity is recreated.
    val imageUri = remember { mutableStateOf<Uri?>(null) }
    val imageUrl = remember { mutableStateOf("") }
    var fetchingProduct by remember { mutableStateOf(false) }

    var categoriesList by remember { mutableStateOf<List<String>>(emptyList()) }
    var showCategoryDialog by remember { mutableStateOf(false) }
    var showScanner by remember { mutableStateOf(false) }
    // Filled by the accounts listener; once an id is chosen it is never replaced, and only its
    // balance is refreshed.
    val selectedAccountId = remember { mutableStateOf("") }
    val cashAccountName = remember { mutableStateOf("") }
    val cashAccountBalance = remember { mutableStateOf(0.0) }
    val shortfallChoice = remember { mutableStateOf("none") } // none | owner_capital | hybrid_owner | supplier_due
    val showShortfallDialog = remember { mutableStateOf(false) }
    // This function only reads these two values, for the dialog text; other code writes them
    // through the shared holders.
    val pendingShortfall = remember { mutableStateOf(0.0) }
    val pendingTotalPurchase = remember { mutableStateOf(0.0) }
    var showDeleteConfirm by remember { mutableStateOf(false) }
    // Shows the progress bar and disables the save button.
    val loading = remember { mutableStateOf(false) }

    // Picks a cash account on first load; afterwards only refreshes the selected account's balance
    DisposableEffect(Unit) {
        // Each account becomes a map with its document id added under "id"; a document whose data
        // is null becomes an empty map. For example, a document "a1" holding name "Cash" and
        // balance 500 maps to name, balance and id "a1".
        val registration = FirebaseUtils.getShopCollection("accounts")
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    val list = snapshot.documents.map { doc -> doc.data?.plus("id" to doc.id) ?: emptyMap() }
                    // First selection: the first account whose name contains "Cash" or one of the
                    // two Bengali words wins, otherwise the first document in snapshot order. With
                    // no accounts nothing is set, so the next snapshot tries again.
                    if (selectedAccountId.value.isEmpty()) {
                        val defaultAcc = list.firstOrNull { acc ->
                            val name = acc["name"] as? String ?: ""
                            name.contains("Cash", ignoreCase = true) || name.contains("নগদ", ignoreCase = true) ||
                                name.contains("ক্যাশ", ignoreCase = true)
                        }

                        if (defaultAcc != null) {
                            selectedAccountId.value = defaultAcc["id"] as? String ?: ""
                            cashAccountName.value = defaultAcc["name"] as? String ?: ""
                            cashAccountBalance.value = AppUtils.toNumber(defaultAcc["balance"])
                        } else if (list.isNotEmpty()) {
                            selectedAccountId.value = list[0]["id"] as? String ?: ""
                            cashAccountName.value = list[0]["name"] as? String ?: ""
                            cashAccountBalance.value = AppUtils.toNumber(list[0]["balance"])
                        }
                    } else {
                        // Only the balance follows later snapshots. If the selected account
                        // disappears, the name and the last balance stay as they were.
                        val currentAcc = list.find { it["id"] == selectedAccountId.value }
                        if (currentAcc != null) {
                            cashAccountBalance.value = AppUtils.toNumber(currentAcc["balance"])
                        }
                    }
                }
            }
        // Removing the registration stops snapshots from writing into this screen's state after it
        // leaves composition.
        onDispose { registration.remove() }
    }

    // GetContent yields null when the user cancels, which clears an earlier pick and falls back to
    // the stored URL.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        imageUri.value = uri
    }

    DisposableEffect(Unit) {
        // Newest categories come first; documents lacking createdAt are left out by Firestore's
        // orderBy.
        val registration = FirebaseUtils.getShopCollection("categories")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, _ ->
                if (snapshot != null) {
                    // Documents without a string name are dropped. An empty result, or a null
                    // snapshot on error, falls back to the same three built-in names.
                    val list = snapshot.documents.mapNotNull { it.getString("name") }
                    categoriesList = list.ifEmpty { listOf("General", "Electronics", "Groceries") }
                } else {
                    categoriesList = listOf("General", "Electronics", "Groceries")
                }
            }
        onDispose { registration.remove() }
    }

    // Keyed on productId, so a changed id refetches. A null or blank id skips the fetch and leaves
    // the defaults in place.
    LaunchedEffect(productId) {
        if (!productId.isNullOrBlank()) {
            fetchingProduct = true
            try {
                val doc = FirebaseUtils.getShopCollection("products").document(productId).get().await()
                if (doc.exists()) {
                    itemName.value = doc.getString("name") ?: ""
                    // The camel-case key is tried before the lowercase one. toString keeps a
                    // stored number's form, so 120.0 shows as "120.0", and a missing value shows
                    // as "".
                    buyPrice.value = (doc.get("buyPrice") ?: doc.get("buyprice") ?: "").toString()
                    sellPrice.value = (doc.get("sellPrice") ?: doc.get("sellprice") ?: "").toString()
                    // The first non-null of stock, stockProduct and qty is used.
                    stockCount.value = (doc.get("stock") ?: doc.get("stockProduct") ?: doc.get("qty") ?: "").toString()
                    // Parsed from the string just built, so the loaded stock is captured once per
                    // fetch.
                    originalStockCount.value = AppUtils.toNumber(stockCount.value)
                    barcode.value = doc.getString("barcode") ?: ""
                    category.value = doc.getString("category") ?: ""
                    unit.value = doc.getString("unit") ?: "পিস"
                    lowStockLimit.value = (doc.get("lowStock") ?: "5").toString()
                    // The first non-null of the three keys is used. A value that is not a String
                    // becomes empty rather than throwing.
                    imageUrl.value = (doc.get("imageProduct") ?: doc.get("image") ?: doc.get("imageUrl")) as? String ?: ""
                }
            } catch (e: Exception) {
                // showSnackbar suspends until the snackbar is dismissed, so the progress bar stays
                // visible until then, because finally runs afterwards.
                snackbarHostState.showSnackbar("পণ্য তথ্য পেতে সমস্যা: ${e.message}")
            } finally {
                fetchingProduct = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("পণ্য যোগ") },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { Text("←") }
                },
                actions = {
                    if (productId != null) {
                        // Opens the confirmation dialog; deletion happens only after confirming
                        // there.
                        TextButton(onClick = { showDeleteConfirm = true }) { Text("মুছুন") }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top
        ) {
            // One bar serves both the initial fetch and a save in progress.
            if (fetchingProduct || loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // A newly picked image shows before the stored one.
            val image: Any? = imageUri.value ?: imageUrl.value.ifBlank { null }
            // Tapping the image box opens the system picker, filtered to image MIME types.
            Box(
                Modifier.padding(16.dp).size(96.dp).clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant).clickable { imagePicker.launch("image/*") },
                contentAlignment = Alignment.Center
            ) {
                // AsyncImage takes either the local Uri or the remote URL string as its model.
                if (image != null) AsyncImage(model = image, contentDescription = null, modifier = Modifier.fillMaxSize())
                else Text("ছবি যোগ করুন", fontSize = 12.sp)
            }
            // Each field writes every keystroke straight into its state, with no validation until
            // save.
            ProductField(itemName, "পণ্যের নাম")
            ProductField(buyPrice, "ক্রয়মূল্য", KeyboardType.Number)
            ProductField(sellPrice, "বিক্রয়মূল্য", KeyboardType.Number)
            ProductField(stockCount, "স্টক", KeyboardType.Number)
            ProductField(unit, "একক")
            ProductField(lowStockLimit, "লো স্টক সীমা", KeyboardType.Number)
            ProductField(barcode, "বারকোড") {
                IconButton(onClick = { showScanner = true }) { Icon(Icons.Default.QrCodeScanner, null) }
            }
            // A blank category shows the placeholder label instead.
            SelectionCard(category.value.ifBlank { "ক্যাটাগরি" }, Icons.Default.Category) { showCategoryDialog = true }
            if (shortfallChoice.value != "none") {
                // The card is built from the shared state holders, and its result is invoked with
                // this Column's scope.
                ShortfallChoiceCard(buyPrice, stockCount, shortfallChoice, pendingTotalPurchase, cashAccountBalance, pendingShortfall, showShortfallDialog)(this)
            }
            Button(
                onClick = {
                    if (itemName.value.isBlank() || sellPrice.value.isBlank()) {
                        scope.launch { showNameAndPriceRequired(snackbarHostState) }
                    } else if (AppUtils.toNumber(buyPrice.value.trim()) < 0 || AppUtils.toNumber(sellPrice.value.trim()) < 0) {
                        scope.launch { showNegativePriceMessage(snackbarHostState) }
                    } else {
                        // Set before the coroutine starts, so the button is disabled at once and a
                        // quick second tap cannot start a second save.
                        loading.value = true
                        scope.launch {
                            // The buy price is parsed once here; the remaining arguments are the
                            // live state holders, not copies of their values.
                            saveProduct(productId, context, AppUtils.toNumber(buyPrice.value.trim()), snackbarHostState, onNavigateBack,
                                itemName, barcode, imageUrl, imageUri, buyPrice, sellPrice, stockCount, category, unit, lowStockLimit,
                                cashAccountBalance, shortfallChoice, pendingShortfall, pendingTotalPurchase, showShortfallDialog, loading,
                                selectedAccountId, cashAccountName, originalStockCount)
                        }
                    }
                },
                enabled = !loading.value,
                modifier = Modifier.fillMaxWidth().padding(16.dp)
            ) { Text("সেভ করুন") }
        }
    }

    // There is no confirm button, so the user either picks one of the three cards or cancels.
    // Dismissing or cancelling resets the choice to "none", which hides the shortfall card again.
    if (showShortfallDialog.value) {
        AlertDialog(
            onDismissRequest = { showShortfallDialog.value = false; shortfallChoice.value = "none" },
            confirmButton = {},
            dismissButton = {
                TextButton(
                    onClick = {
                        showShortfallDialog.value = false
                        shortfallChoice.value = "none"
                    }
                ) { Text("বাতিল") }
            },
            title = { Text("ক্যাশ ঘাটতি") },
            text = {
                Column {
                    // Amounts are truncated with toLong, so 1250.75 shows as 1250.
                    Text(
                        "দোকানের ক্যাশ (${cashAccountName.value}) এ পর্যাপ্ত টাকা নেই।\n" +
                        "মোট ক্রয়: ৳${pendingTotalPurchase.value.toLong()}\n" +
                        "বর্তমান ক্যাশ: ৳${cashAccountBalance.value.toLong()}\n" +
                        "ঘাটতি: ৳${pendingShortfall.value.toLong()}",
                        fontSize = 14.sp, fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Text("এই ঘাটতি কিভাবে মেটাবেন?", fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Spacer(modifier = Modifier.height(8.dp))

                    Card(
                        modifier = Modifier.fillMaxWidth().clickable {
                            // Each card sets its own choice key and closes the dialog; the
                            // highlight and border show which key is current when the dialog
                            // reopens.
                            shortfallChoice.value = "owner_capital"; showShortfallDialog.value = false
                        },
                        colors = CardDefaults.cardColors(
                            containerColor = if (shortfallChoice.value == "owner_capital")
                                MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surface
                        ),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(
                            1.dp,
                            if (shortfallChoice.value == "owner_capital") MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant
                        )
                    ) {
                        Text("মালিকের মূলধন", modifier = Modifier.padding(12.dp), fontSize = 15.sp)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable {
                            shortfallChoice.value = "hybrid_owner"; showShortfallDialog.value = false
                        },
                        colors = CardDefaults.cardColors(
                            containerColor = if (shortfallChoice.value == "hybrid_owner")
                                MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surface
                        ),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(
                            1.dp,
                            if (shortfallChoice.value == "hybrid_owner") MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant
                        )
                    ) {
                        Text("মিশ্র (মালিক + বাকি)", modifier = Modifier.padding(12.dp), fontSize = 15.sp)
                    }
                    Spacer(modifier = Modifier.height(8.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth().clickable {
                            shortfallChoice.value = "supplier_due"; showShortfallDialog.value = false
                        },
                        colors = CardDefaults.cardColors(
                            containerColor = if (shortfallChoice.value == "supplier_due")
                                MaterialTheme.colorScheme.primaryContainer
                            else MaterialTheme.colorScheme.surface
                        ),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(
                            1.dp,
                            if (shortfallChoice.value == "supplier_due") MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.outlineVariant
                        )
                    ) {
                        Text("সরবরাহকারী বাকি", modifier = Modifier.padding(12.dp), fontSize = 15.sp)
                    }
                }
            }
        )
    }

    if (showCategoryDialog) {
        AlertDialog(
            onDismissRequest = { showCategoryDialog = false },
            confirmButton = {},
            title = { Text("ক্যাটাগরি নির্বাচন করুন") },
            text = {
                Column {
                    // Lists whatever the categories listener last delivered; tapping a name sets
                    // the category and closes the dialog.
                    categoriesList.forEach { cat ->
                        Text(cat, modifier = Modifier.fillMaxWidth().clickable {
                            category.value = cat
                            showCategoryDialog = false
                        }.padding(vertical = 12.dp), fontSize = 16.sp)
                    }
                }
            }
        )
    }

    if (showDeleteConfirm) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirm = false },
            confirmButton = {
                TextButton(onClick = {
                    showDeleteConfirm = false
                    scope.launch {
                        // On failure the error shows in a snackbar and the screen stays open;
                        // navigation back happens only after a successful delete or a skipped one.
                        try {
                            // A blank id skips the Firestore call.
                            if (!productId.isNullOrBlank()) {
                                FirebaseUtils.getShopCollection("products").document(productId).delete().await()
                            }
                            onNavigateBack()
                        } catch (e: Exception) {
                            snackbarHostState.showSnackbar("পণ্য মুছতে সমস্যা: ${e.message}")
                        }
                    }
                }) { Text("হ্যাঁ") }
            },
            dismissButton = {
                TextButton(onClick = { showDeleteConfirm = false }) { Text("না") }
            },
            title = { Text("পণ্য মুছবেন?") },
            text = { Text("'${itemName.value}' স্থায়ীভাবে মুছে যাবে। এটি undo করা যাবে না।") }
        )
    }

    // The sheet stays open until a code arrives, the close button is tapped, or the sheet is
    // dismissed.
    if (showScanner) {
        ModalBottomSheet(
            onDismissRequest = { showScanner = false },
            containerColor = Color.Black.copy(alpha = 0.9f)
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                // A scanned code overwrites any barcode already typed in and closes the sheet.
                BarcodeScanner(
                    onCodeScanned = { code ->
                        barcode.value = code
                        showScanner = false
                    }
                )
                // The close button is aligned to the top end so it sits over the scanner view.
                IconButton(onClick = { showScanner = false }, modifier = Modifier.align(Alignment.TopEnd).padding(16.dp).background(Color.Black.copy(0.5f), CircleShape)) {
                    Text("✕")
                }
            }
        }
    }
}

/**
 * A single-line outlined field bound both ways to the given state. The keyboard type is only a
 * hint to the input method and does not limit which characters can be entered.
 */
@Composable
private fun ProductField(
    state: MutableState<String>,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    trailingIcon: @Composable (() -> Unit)? = null
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        trailingIcon = trailingIcon,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
    )
}
