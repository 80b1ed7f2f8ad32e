/*
 * Runs the checkout step for one stored transaction. It listens to that transaction's items
 * subcollection, derives the subtotal, total, paid and due amounts from the cart and the text
 * fields, and shows payment, customer, account and charge inputs. completeCheckout checks the
 * inputs in a fixed order and may stop once to ask about a loss. It then commits a single
 * Firestore batch that lowers product stock, completes the transaction, updates the customer's due
 * and adds to the chosen account's balance, and calls onSuccess only after the commit succeeds.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CheckoutScreen(
    transactionId: String,
    authRepository: AuthRepository,
    onNavigateBack: () -> Unit,
    onSuccess: () -> Unit
) {
    // Only "cash" and "emi" are ever assigned, through the payment chips.
    var paymentType by remember { mutableStateOf("cash") }
    // Raw text of the paid field. In EMI mode the same value is the down payment. It is parsed
    // again on every recomposition into paid.
    var paidAmount by remember { mutableStateOf("") }
    // Set once the user edits the paid field, which stops the auto-fill from the total.
    var paidEdited by remember { mutableStateOf(false) }
    var customerName by remember { mutableStateOf("") }
    var customerPhone by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var dueEnabled by remember { mutableStateOf(false) }
    var emiMonths by remember { mutableStateOf("6") }
    // Kept as a MutableState object, not only as a delegate, so the object itself can be handed to
    // holdTransaction along with the cart states.
    val submittingState = remember { mutableStateOf(false) }
    var submitting by submittingState
    // Written by AccountPickerSheetContent through the state object passed to it. An empty id
    // means no account is picked, which completeCheckout rejects whenever anything is paid.
    val selectedAccountIdState = remember { mutableStateOf("") }
    val selectedAccountId by selectedAccountIdState
    // Label shown in the Account row until the sheet replaces it.
    val accountLabelState = remember { mutableStateOf("অ্যাকাউন্ট") }
    val accountLabel by accountLabelState
    var discountAmount by remember { mutableStateOf("") }
    var taxAmount by remember { mutableStateOf("") }
    var extraChargeAmount by remember { mutableStateOf("") }
    var balanceNote by remember { mutableStateOf("") }
    var discountEditing by remember { mutableStateOf(false) }
    var taxEditing by remember { mutableStateOf(false) }
    var extraEditing by remember { mutableStateOf(false) }
    val showAccountSheetState = remember { mutableStateOf(false) }
    var showAccountSheet by showAccountSheetState
    // Set by completeCheckout when the computed profit is negative. It shows the loss dialog, and
    // confirming that dialog calls completeCheckout again.
    var showLossWarning by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Each cart entry is the item document's fields plus an "id" key holding the document id, so
    // itemProductIdOf can fall back to it.
    val cartState = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var cartItems by cartState
    val cartLoading = remember { mutableStateOf(true) }
    // Keyed on transactionId, so a new id drops the old registration and listens to the new
    // transaction's items.
    DisposableEffect(transactionId) {
        TxListenerDisposable(FirebaseUtils.getShopCollection("transactions").document(transactionId).collection("items")
            .addSnapshotListener { snap, _ ->
                if (snap != null) {
                    // A null snapshot, which happens on a listener error, leaves the cart and the
                    // loading flag unchanged.
                    cartItems = snap.documents.map { it.data.orEmpty() + ("id" to it.id) }
                    cartLoading.value = false
                }
            })
    }
    var cartVisible by remember { mutableStateOf(true) }

    // Local shorthand so that text fields and map values go through AppUtils.toNumber in the same
    // way.
    fun Any?.toNumber(): Double = AppUtils.toNumber(this)

    // A non-number or missing quantity counts as 0. A fractional number is truncated, so 2.7
    // becomes 2.
    fun itemQtyOf(item: Map<String, Any?>): Int = (item["quantity"] as? Number)?.toInt() ?: 0
    // Prefers the item's productId field. If that is blank, it uses the item document id that was
    // added when the snapshot was mapped.
    fun itemProductIdOf(item: Map<String, Any?>): String =
        (item["productId"]?.toString().orEmpty().ifBlank { item["id"]?.toString().orEmpty() })
    // Uses the price snapshot first, then the sellPrice and sellprice fields, so it reads items
    // that carry any one of these keys.
    fun itemSellPriceOf(item: Map<String, Any?>): Double =
        AppUtils.toNumber(item["sellPriceSnapshot"] ?: item["sellPrice"] ?: item["sellprice"])

    // Sum of price × quantity over the cart. For example, 2 × 250 plus 1 × 500 gives 1000. It is
    // recomputed only when the cart list changes.
    val subtotal = remember(cartItems) { cartItems.sumOf { itemSellPriceOf(it) * itemQtyOf(it) } }
    val totalQuantity = remember(cartItems) { cartItems.sumOf { itemQtyOf(it) } }
    // Total = subtotal − discount + tax + extra, floored at 0 and rounded to two places. For
    // example, 1000 − 150 + 0 + 25.5 = 875.5. A discount larger than the rest gives 0, which the
    // total check in completeCheckout then rejects.
    val finalTotal = remember(subtotal, discountAmount, taxAmount, extraChargeAmount) {
        AppUtils.roundToTwo((subtotal - discountAmount.toNumber() + taxAmount.toNumber() + extraChargeAmount.toNumber()).coerceAtLeast(0.0))
    }

    // Read again on every recomposition, so validation and the due amount always use the current
    // text.
    val paid = paidAmount.toNumber()
    // Due is never negative. Paying 1000 against 875.5 gives a due of 0; the surplus is change
    // handed back, so the sale records 875.5 as paid.
    val dueAmount = (finalTotal - paid).coerceAtLeast(0.0)
    // Today's date on the device, formatted for display only. Nothing is written with it.
    val cartDate = SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date())
    val bgColor = MaterialTheme.colorScheme.background

    // Validates the sale, then writes stock, transaction, customer and account updates in one batch
    fun completeCheckout(lossConfirmed: Boolean = false) {
        // Runs in the screen's coroutine scope so the snackbar calls and the batch commit can
        // suspend.
        scope.launch {
            submitting = true
            try {
                // The checks run in this order and each one stops at its first failure. Because
                // the returns are inside try, the finally block still clears submitting.
                if (cartItems.isEmpty()) {
                    snackbarHostState.showSnackbar("কার্ট খালি")
                    return@launch
                }
                if (finalTotal <= 0.0) {
                    snackbarHostState.showSnackbar("মোট বিল ভুল")
                    return@launch
                }
                // Any positive payment needs a target account, since the account balance update at
                // the end uses selectedAccountId.
                if (paid > 0 && selectedAccountId.isEmpty()) {
                    snackbarHostState.showSnackbar("পেমেন্ট অ্যাকাউন্ট সিলেক্ট করুন")
                    return@launch
                }
                // A cash underpayment needs both the due switch and a name and phone. For example,
                // paying 500 against 875.5 with the switch off stops at the first check.
                if (paymentType == "cash") {
                    if (paid < finalTotal && !dueEnabled) {
                        snackbarHostState.showSnackbar("বাকি রাখতে চাইলে ডিউ On করুন")
                        return@launch
                    }
                    if (paid < finalTotal && (customerName.isBlank() || customerPhone.isBlank())) {
                        snackbarHostState.showSnackbar("বাকি বিক্রয়ের জন্য নাম ও ফোন দরকার")
                        return@launch
                    }
                }
                // EMI always needs a name and phone, even when the down payment covers the whole
                // total, because the customer record is written for every EMI sale.
                if (paymentType == "emi" && (customerName.isBlank() || customerPhone.isBlank())) {
                    snackbarHostState.showSnackbar("EMI এর জন্য নাম ও ফোন দরকার")
                    return@launch
                }

                // Profit is the sum of (sell − buy) × quantity. Tax and extra charges are not part
                // of it; only the discount is subtracted.
                var saleProfit = 0.0
                var totalQty = 0
                cartItems.forEach { item ->
                    val qty = itemQtyOf(item)
                    val sellPrice = itemSellPriceOf(item)
                    // A missing buy price counts as 0, so that item's whole sell price counts as
                    // profit.
                    val buyPrice = (item["buyPriceSnapshot"] ?: item["buyPrice"] ?: 0.0).toNumber()
                    saleProfit += (sellPrice - buyPrice) * qty
                    totalQty += qty
                }
                // Apply Sale Adjustments (Discount)
                saleProfit -= discountAmount.toNumber()
                // For example, 3 items sold at 120 and bought at 100 give a profit of 60. A
                // discount of 80 brings it to −20, which triggers the warning below.
                saleProfit = AppUtils.roundToTwo(saleProfit)

                // The first negative result only opens the dialog and returns without writing
                // anything. The dialog's confirm button calls again with lossConfirmed set to true
                // to get past this check.
                if (saleProfit < 0 && !showLossWarning && !lossConfirmed) {
                    showLossWarning = true
                    return@launch
                }

                // Every write below goes into this one batch, so either all of the changes land or
                // none do.
                val firestore = FirebaseFirestore.getInstance()
                val batch = firestore.batch()
                val txRef = FirebaseUtils.getShopCollection("transactions").document(transactionId)

                // Each item lowers its product's stock by its quantity. Two cart entries for the
                // same product each subtract their own quantity.
                cartItems.forEach { item ->
                    val productId = itemProductIdOf(item)
                    val qty = itemQtyOf(item)
                    // Items with no product id and no document id change no stock. An update to a
                    // product document that does not exist makes the whole commit fail.
                    if (productId.isNotBlank()) {
                        val productRef = FirebaseUtils.getShopCollection("products").document(productId)
                        batch.update(
                            productRef,
                            "stock",
                            FieldValue.increment(-qty.toLong())
                        )
                    }
                }

                // Merged into the transaction document. It is marked complete and not held, and
                // its draft totals are cleared. paidAmount is capped at the total, so overpayment
                // change is not recorded as paid.
                val updates = mutableMapOf<String, Any>(
                    "isComplete" to true,
                    "isHeld" to false,
                    "draftQty" to 0,
                    "draftTotal" to 0.0,
                    "totalAmount" to finalTotal,
                    "totalQuantity" to totalQty,
                    "paidAmount" to minOf(paid, finalTotal),
                    "dueAmount" to dueAmount,
                    "paymentType" to paymentType,
                    "profit" to saleProfit,
                    "type" to "sale",
                    "servedBy" to ShopSession.currentUserName,
                    "updatedAt" to FieldValue.serverTimestamp(),
                    "completedAt" to FieldValue.serverTimestamp(),
                    "discountAmount" to discountAmount.toNumber(),
                    "taxAmount" to taxAmount.toNumber(),
                    "extraChargeAmount" to extraChargeAmount.toNumber()
                )
                // A blank note leaves any stored note untouched, because the write is a merge.
                if (note.isNotBlank()) updates["note"] = note
                // The customer document is keyed by the trimmed phone, which also becomes the
                // transaction's partyId. Its due goes up by this sale's due, which can be 0 for a
                // fully paid EMI sale.
                if (dueAmount > 0 || paymentType == "emi") {
                    updates["customerName"] = customerName.trim()
                    updates["customerPhone"] = customerPhone.trim()
                    updates["partyId"] = customerPhone.trim()
                    val custRef = FirebaseUtils.getShopCollection("customers").document(customerPhone.trim())
                    batch.set(custRef, mapOf(
                        "name" to customerName.trim(),
                        "phone" to customerPhone.trim(),
                        "due" to FieldValue.increment(dueAmount),
                        "updatedAt" to FieldValue.serverTimestamp()
                    ), SetOptions.merge())
                }
                if (paymentType == "emi") {
                    // A non-integer months entry falls back to 6, and fewer than 1 counts as 1, as
                    // in the preview. The due is spread over the months as the other sale writers
                    // do, the last month taking the rounding remainder.
                    val months = (emiMonths.toIntOrNull() ?: 6).coerceAtLeast(1)
                    // Months are stored after the fallback and floor, not as the raw text.
                    updates["emiMonths"] = months
                    // The down payment is stored uncapped, unlike paidAmount above.
                    updates["downPayment"] = paid
                    // For example, a due of 1000 over 3 months gives a monthly amount of 333.33.
                    // With 1 month the whole due is used as it is.
                    val monthly = if (months > 1) AppUtils.roundToTwo(dueAmount / months) else dueAmount
                    // Builds one pending entry per month. Continuing the example, months 1 and 2
                    // are 333.33 each and month 3 is 1000 − 666.66 = 333.34.
                    updates["emiSchedule"] = (1..months).map { i ->
                        val amount = if (i == months) AppUtils.roundToTwo(dueAmount - monthly * (months - 1)) else monthly
                        // The due date for month i is i calendar months after now on the device
                        // clock, not the server time.
                        mapOf("monthIndex" to i, "dueDate" to Calendar.getInstance().apply { add(Calendar.MONTH, i) }.time, "amount" to amount, "status" to "pending")
                    }
                }
                // A merge keeps fields of the transaction document that are not in updates.
                batch.set(txRef, updates, SetOptions.merge())
                // Adds the paid amount, less any change handed back, to the balance of the account
                // picked in the sheet.
                if (paid > 0 && selectedAccountId.isNotEmpty()) {
                    // For example, paying 1000 against a total of 875.5 adds 875.5 to the balance.
                    val accountRef = FirebaseUtils.getShopCollection("accounts").document(selectedAccountId)
                    batch.update(accountRef, "balance", FieldValue.increment(minOf(paid, finalTotal)))
                }
                // Suspends until the server accepts the batch. onSuccess runs only after a
                // successful commit.
                batch.commit().await()
                onSuccess()
            } catch (ex: Exception) {
                // Any failure, including a rejected commit, shows the exception message. No write
                // has happened, because the batch is atomic.
                snackbarHostState.showSnackbar("ত্রুটি: ${ex.message}")
            } finally {
                // Always runs, so the button and the hold action are enabled again after an early
                // return, an error or a success.
                submitting = false
            }
        }
    }

    // The scrollable form takes the remaining height above the complete button, so the button
    // stays visible at the bottom.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("পরিশোধ (Checkout)") },
                navigationIcon = { IconButton(onClick = onNavigateBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
                actions = {
                    IconButton(onClick = { scope.launch { holdTransaction(snackbarHostState, transactionId, onNavigateBack, submittingState, cartLoading, cartState) } }, enabled = !submitting) {
                        Icon(Icons.Default.Pause, "হোল্ড")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = bgColor
    ) { pv ->
        Column(Modifier.padding(pv).fillMaxSize()) {
            // weight(1f) makes this column fill the space left by the button below it, and
            // verticalScroll lets long carts scroll.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp)
            ) {
                // Cart Summary Card
                Card(
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF1B2631)),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Column(Modifier.padding(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Cart Summary (${totalQuantity} items)", fontWeight = FontWeight.Bold, color = Color.White)
                                Text(cartDate, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                            }
                            // Only shows or hides the item list. The totals above and below it are
                            // always shown.
                            TextButton(onClick = { cartVisible = !cartVisible }) {
                                Text(if (cartVisible) "Hide" else "Show", color = Color(0xFF1CA7EC))
                            }
                            // Opens the same account picker sheet as the Account row.
                            TextButton(onClick = { showAccountSheet = true }) {
                                Text("View Cart", color = Color(0xFF1CA7EC))
                            }
                        }
                        // Shows finalTotal, which already includes discount, tax and extra
                        // charges, not only the subtotal.
                        Text("Total ${AppUtils.formatPriceWithIcon(finalTotal)}", fontWeight = FontWeight.Bold, color = Color.White)
                        if (cartVisible) {
                            Spacer(Modifier.height(12.dp))
                            // Each row shows the unit price and the line total, price × quantity,
                            // using the same helpers as subtotal.
                            cartItems.forEach { item ->
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text(item["name"].toString(), color = Color.White, fontWeight = FontWeight.Bold)
                                        val sellPrice = itemSellPriceOf(item)
                                        Text("Qty: ${itemQtyOf(item)} × ${AppUtils.formatPriceWithIcon(sellPrice)}", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                                    }
                                    val sellPrice = itemSellPriceOf(item)
                                    Text(AppUtils.formatPriceWithIcon(sellPrice * itemQtyOf(item)), color = Color.White, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.height(8.dp))
                            }
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                // Re-runs whenever the total changes and copies it into the paid field until the
                // user edits it. For example, a total of 875.5 fills in "875.5", so a full cash
                // payment needs no typing.
                LaunchedEffect(finalTotal) {
                    if (!paidEdited) {
                        paidAmount = AppUtils.roundToTwo(finalTotal).toString()
                    }
                }

                // Payment Type Selection
                Text("পেমেন্ট পদ্ধতি:", fontWeight = FontWeight.Bold)
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("Payment Mode:", color = MaterialTheme.colorScheme.onSurface)
                    Row(
                        modifier = Modifier.weight(1f),
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Chips from the same list set paymentType, so only these two values can
                        // be chosen.
                        listOf("cash" to "Cash", "emi" to "EMI").forEach { (type, label) ->
                            val selected = paymentType == type
                            // Choosing EMI turns due on and sets the down payment to "0", which the
                            // auto-fill from the total then leaves alone.
                            // Choosing cash turns due off, because "cash" does not start with
                            // "due".
                            FilterChip(
                                selected = selected,
                                onClick = {
                                    paymentType = type
                                    dueEnabled = type.startsWith("due") || type == "emi"
                                    if (type == "emi") { paidAmount = "0"; paidEdited = true }
                                },
                                label = {
                                    Text(
                                        label,
                                        modifier = Modifier.fillMaxWidth(),
                                        textAlign = TextAlign.Center,
                                        maxLines = 1
                                    )
                                },
                                modifier = Modifier.weight(1f),
                                colors = FilterChipDefaults.filterChipColors(
                                    selectedContainerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.25f),
                                    selectedLabelColor = MaterialTheme.colorScheme.primary
                                )
                            )
                        }
                    }
                }

                // EMI mode relabels the paid field as a down payment. It is the same paidAmount
                // that completeCheckout reads.
                if (paymentType == "emi") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Down Payment:", modifier = Modifier.weight(1f))
                        OutlinedTextField(
                            value = paidAmount,
                            onValueChange = { paidAmount = it; paidEdited = true },
                            modifier = Modifier.width(130.dp).height(44.dp),
                            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.End, fontSize = 13.sp),
                            prefix = { Text("৳ ", fontSize = 12.sp) },
                            singleLine = true
                        )
                    }
                    // Quick % add buttons
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Each button adds a share of the total to the current amount rather than
                        // replacing it. For a total of 875.5, pressing +10% from 0 gives 87.55,
                        // and then +20% gives 262.65.
                        listOf(10, 20, 30, 40).forEach { pct ->
                            OutlinedButton(
                                onClick = {
                                    val add = (finalTotal * pct) / 100.0
                                    val current = paidAmount.toNumber()
                                    paidAmount = AppUtils.roundToTwo(current + add).toString()
                                    paidEdited = true
                                },
                                modifier = Modifier.weight(1f).height(40.dp),
                                contentPadding = PaddingValues(vertical = 4.dp, horizontal = 2.dp)
                            ) {
                                Text("+$pct%", fontSize = 11.sp, maxLines = 1)
                            }
                        }
                    }
                    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("Months:", modifier = Modifier.weight(1f))
                        OutlinedTextField(
                            value = emiMonths,
                            onValueChange = { emiMonths = it },
                            modifier = Modifier.width(130.dp).height(44.dp),
                            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.End, fontSize = 13.sp),
                            singleLine = true
                        )
                    }
                    // The preview applies the same month fallback and floor as completeCheckout.
                    val dpVal = paidAmount.toNumber()
                    val financed = (finalTotal - dpVal).coerceAtLeast(0.0)
                    val months = (emiMonths.toIntOrNull() ?: 6).coerceAtLeast(1)
                    // The preview divides evenly with no rounding. The stored schedule rounds each
                    // month to two places and puts the remainder on the last month.
                    val monthly = financed / months
                    Text(
                        "Financed: ${AppUtils.formatPriceWithIcon(financed)} / $months month(s) = ${AppUtils.formatPriceWithIcon(monthly)} /month",
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                } else {
                    // The cash mode fields. The due shown here is the same dueAmount that is
                    // written on checkout.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Paid:", modifier = Modifier.weight(1f))
                        OutlinedTextField(
                            value = paidAmount,
                            onValueChange = { paidAmount = it; paidEdited = true },
                            modifier = Modifier.width(120.dp).height(42.dp),
                            textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.End, fontSize = 12.sp),
                            prefix = { Text("৳ ", fontSize = 11.sp) },
                            singleLine = true
                        )
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Due:", modifier = Modifier.weight(1f))
                        Text(AppUtils.formatPriceWithIcon(dueAmount), fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(12.dp))
                        Text("Due?", fontSize = 13.sp)
                        // The switch only allows an underpaid cash sale to pass validation. It
                        // does not change dueAmount.
                        Switch(checked = dueEnabled, onCheckedChange = { dueEnabled = it })
                    }
                }

                // Uses the same conditions under which completeCheckout asks for or writes a name
                // and phone, so the fields are visible whenever they are needed.
                if (dueEnabled || dueAmount > 0 || paymentType == "emi") {
                    OutlinedTextField(value = customerName, onValueChange = { customerName = it }, label = { Text("Customer Name") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(value = customerPhone, onValueChange = { customerPhone = it }, label = { Text("Customer Phone") }, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                }

                // Tapping anywhere on the row opens the account sheet. The label updates once the
                // sheet writes accountLabelState.
                Row(Modifier.fillMaxWidth().clickable {
                    showAccountSheet = true
                }.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Account: ", fontWeight = FontWeight.Bold)
                    Text(accountLabel, color = MaterialTheme.colorScheme.primary)
                }

                Spacer(Modifier.height(16.dp))
                // Extra Charges Section
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Extra Charges", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                }
                // Local composable shared by the charge rows below. Each caller passes its own
                // text state and callbacks, so the row holds no state of its own.
                @Composable
                fun ExtraChargeRow(
                    emoji: String,
                    label: String,
                    amount: String,
                    editing: Boolean,
                    onToggle: () -> Unit,
                    onAmountChange: (String) -> Unit,
                    onRemove: () -> Unit
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextButton(onClick = onRemove, modifier = Modifier.width(40.dp)) {
                            Icon(Icons.Default.Close, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurface)
                        }
                        Text(
                            "$emoji $label",
                            modifier = Modifier
                                .weight(1f)
                                .padding(vertical = 8.dp)
                        )
                        // When editing, a text field is shown. Otherwise the parsed amount is
                        // shown with an expand button that calls onToggle.
                        if (editing) {
                            OutlinedTextField(
                                value = amount,
                                onValueChange = onAmountChange,
                                modifier = Modifier.width(120.dp),
                                prefix = { Text("৳ ") },
                                singleLine = true
                            )
                        } else {
                            // The amount is parsed on each recomposition, so it always matches the
                            // text that feeds finalTotal.
                            Text(AppUtils.formatPriceWithIcon(amount.toNumber()))
                            TextButton(onClick = onToggle, modifier = Modifier.width(40.dp)) {
                                Icon(Icons.Default.ExpandMore, null, modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurface)
                            }
                        }
                    }
                }
                // This row edits discountAmount, which is subtracted in finalTotal and from
                // profit.
                ExtraChargeRow(
                    "🛒", "Product Scan Quotation",
                    discountAmount, discountEditing,
                    { discountEditing = !discountEditing },
                    { discountAmount = it },
                    { discountAmount = "" }
                )
                ExtraChargeRow(
                    "💳", "Balance",
                    balanceNote, false,
                    {},
                    { balanceNote = it },
                    { balanceNote = "" }
                )
                // This row edits extraChargeAmount, which is added to finalTotal but not to
                // profit.
                ExtraChargeRow(
                    "➕", "Additional Charge",
                    extraChargeAmount, extraEditing,
                    { extraEditing = !extraEditing },
                    { extraChargeAmount = it },
                    { extraChargeAmount = "" }
                )
                Spacer(Modifier.height(12.dp))

                // Calculation summary
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(8.dp))
                        .padding(12.dp)
                ) {
                    // Discount, tax and extra rows appear only when their parsed amount is above
                    // 0. The subtotal and total rows are always shown.
                    Row { Text("Subtotal", modifier = Modifier.weight(1f)); Text(AppUtils.formatPriceWithIcon(subtotal)) }
                    if (discountAmount.toNumber() > 0) Row { Text("Discount", modifier = Modifier.weight(1f)); Text("-${AppUtils.formatPriceWithIcon(discountAmount.toNumber())}") }
                    if (taxAmount.toNumber() > 0) Row { Text("Tax", modifier = Modifier.weight(1f)); Text(AppUtils.formatPriceWithIcon(taxAmount.toNumber())) }
                    if (extraChargeAmount.toNumber() > 0) Row { Text("Additional Charge", modifier = Modifier.weight(1f)); Text(AppUtils.formatPriceWithIcon(extraChargeAmount.toNumber())) }
                    Row { Text("Total", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold); Text(AppUtils.formatPriceWithIcon(finalTotal), fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary) }
                }

                Spacer(Modifier.height(16.dp))
                OutlinedTextField(value = note, onValueChange = { note = it }, label = { Text("নোট") }, modifier = Modifier.fillMaxWidth(), minLines = 2)
            }

            // Calls completeCheckout without a loss confirmation. It is disabled while a submit is
            // running, so a second tap cannot start another batch.
            Button(
                onClick = { completeCheckout() },
                enabled = !submitting,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(56.dp)
            ) {
                // A spinner replaces the label while submitting is true.
                if (submitting) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White) else Text("সম্পন্ন করুন")
            }
        }
    }

    // Dismissing the sheet only hides it. Any selection made inside it stays in the state objects
    // passed to the content.
    if (showAccountSheet) {
        ModalBottomSheet(
            onDismissRequest = { showAccountSheet = false },
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // Receives the state objects, so it can set the account id and label and close the
            // sheet itself.
            AccountPickerSheetContent(selectedAccountIdState, accountLabelState, showAccountSheetState)
        }
    }

    // Shown only after completeCheckout has found a negative profit and returned without writing
    // anything.
    if (showLossWarning) {
        // Confirm hides the dialog and runs checkout again with lossConfirmed set to true, past
        // the profit check. Cancel or dismiss only hides it, and nothing is written.
        AlertDialog(
            onDismissRequest = { showLossWarning = false },
            confirmButton = {
                Button(
                    onClick = {
                        showLossWarning = false
                        completeCheckout(lossConfirmed = true)
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error)
                ) { Text("প্রদান করুন") }
            },
            dismissButton = {
                TextButton(onClick = { showLossWarning = false }) { Text("বাতিল") }
            },
            title = { Text("⚠️ ক্ষতির সতর্কতা") },
            text = { Text("আপনি লাভের চেয়ে ক্ষতি পরিমাণ ডিসকাউন্ট করছেন! আপনি কি নিশ্চিত?") }
        )
    }
}
