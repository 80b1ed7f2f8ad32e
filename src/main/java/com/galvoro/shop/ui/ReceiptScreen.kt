/*
 * Shows the receipt for one transaction and offers printing, navigation and, for sales, a return
 * sheet. A keyed effect reads the transaction document and its items subcollection from the shop's
 * collection and fills three pieces of state: loading, tx and saleItems. Every recomposition then
 * turns raw map fields into numbers with a local toNumber helper and picks one of three bodies: a
 * spinner, a not-found message or the full receipt. Some state is kept as holder objects so the
 * return sheet receives the same holders the screen reads, not copies of their values.
 * DashedDivider is a small standalone line drawer.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.Timestamp
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import com.galvoro.shop.utils.PrintHelper
import kotlinx.coroutines.tasks.await

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Draws a horizontal dashed line on a canvas 1dp tall across the full width; the intervals array
 * gives 10 pixels of dash then 10 pixels of gap, starting at phase 0.
 */
@Composable
fun DashedDivider(modifier: Modifier = Modifier, color: Color = MaterialTheme.colorScheme.outlineVariant) {
    // The line sits at y = 0, the top edge of this 1dp canvas, and spans from x = 0 to the
    // measured width.
    Canvas(modifier = modifier.fillMaxWidth().height(1.dp)) {
        drawLine(
            color = color,
            start = Offset(0f, 0f),
            end = Offset(size.width, 0f),
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f), 0f)
        )
    }
}

/**
 * Material3 bottom sheet and top app bar are experimental APIs, hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReceiptScreen(transactionId: String, onNavigateBack: () -> Unit) {
    // States
    var loading by remember { mutableStateOf(true) }
    // Raw field map of the transaction document; it stays null both while loading and when the
    // document is missing or the fetch failed, and the body tells these apart through loading.
    var tx by remember { mutableStateOf<Map<String, Any>?>(null) }
    // The holder is kept as a val, with the delegate on the next line for local reads and writes,
    // so the same holder object can be handed to ReceiptSheetContent.
    val saleItemsState = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var saleItems by saleItemsState

    // Same holder-plus-delegate pattern as the items: the sheet gets the holder itself, and the
    // screen reads the flag through the delegate.
    val showReturnSheetState = remember { mutableStateOf(false) }
    var showReturnSheet by showReturnSheetState
    // Only the holder is created here; the screen never reads it and passes it straight to the
    // sheet content.
    val isReturningState = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Scope tied to this composable's lifetime, passed to the sheet content rather than used
    // directly here.
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Fetch Data
    LaunchedEffect(transactionId) {
        // Reset on each run, since the effect restarts whenever transactionId changes and the
        // previous receipt must not show as loaded.
        loading = true
        try {
            val docSnap = FirebaseUtils.getShopCollection("transactions")
                .document(transactionId).get().await()

            // data is null when the document does not exist; tx then stays null and the not-found
            // message is shown.
            val data = docSnap.data
            tx = data

            // The items subcollection is read only after the parent document exists, so a missing
            // transaction costs one read, not two.
            if (data != null) {
                val itemsSnap = FirebaseUtils.getShopCollection("transactions")
                    .document(transactionId).collection("items").get().await()

                // Documents whose data is null are dropped; the document id is added under the key
                // "id", and with Map.plus the added pair replaces any stored field of that name.
                saleItems = itemsSnap.documents.mapNotNull {
                    it.data?.plus("id" to it.id)
                }
            }
        } catch (e: Exception) {
            // Any failure in either read clears both values, so the screen shows not found instead
            // of a half-loaded receipt.
            tx = null
            saleItems = emptyList()
        } finally {
            // Runs on success and on failure, so the spinner always gives way to one of the two
            // other bodies.
            loading = false
        }
    }

    // Numeric value of a field; strings are parsed by AppUtils, anything else counts as 0
    fun Any?.toNumber(): Double {
        // Declared inside the composable, so it is visible only here; for example an Int 5 gives
        // 5.0 and a null field gives 0.0.
        return when (this) {
            is Number -> this.toDouble()
            is String -> AppUtils.toNumber(this)
            else -> 0.0
        }
    }

    // Derived Data
    val subtotal = remember(saleItems) {
        // Recomputed only when saleItems is replaced, as the fetch does by assigning a new list;
        // otherwise the remembered sum is reused.
        saleItems.fold(0.0) { acc, it ->
            val qty = (it["quantity"] as? Number)?.toInt() ?: 0
            // The first non-null of four price fields wins, checked in the order written; if all
            // are absent the price is null and becomes 0.0.
            val price = (it["sellPriceSnapshot"] ?: it["sellPrice"] ?: it["sellprice"] ?: it["totalPrice"])
            val pVal = price.toNumber()
            // An item with a totalPrice key and quantity 0 adds that total as is; otherwise it
            // adds quantity times price. Example: quantity 3 at sellPriceSnapshot 50 adds 150,
            // while a missing quantity with totalPrice 200 adds 200.
            acc + if (it.containsKey("totalPrice") && qty == 0) (it["totalPrice"]).toNumber() else qty * pVal
        }
    }

    // Safely access values
    val paid = (tx?.get("paidAmount")).toNumber()
    // These five amounts come from the transaction document, not from the items, and each is 0.0
    // while tx is null or the field is absent.
    val due = (tx?.get("dueAmount")).toNumber()
    val total = (tx?.get("totalAmount")).toNumber()
    val discount = (tx?.get("discountAmount")).toNumber()
    val shipping = (tx?.get("extraChargeAmount")).toNumber()

    // A createdAt that is missing or not a Timestamp falls back to the current time below.
    val createdAt = tx?.get("createdAt") as? Timestamp
    val dateObj = createdAt?.toDate() ?: Date()
    // The pattern gives day, short month name, year and a 12-hour clock with AM or PM; the month
    // name and marker follow the device's default locale.
    val dateStr = SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(dateObj)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("লেনদেন রিসিপ্ট", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        // The back arrow, the close action and the home button all call
                        // onNavigateBack, so each leaves the screen the same way.
                        Icon(Icons.AutoMirrored.Default.KeyboardArrowLeft, "Back")
                    }
                },
                actions = {
                    IconButton(onClick = onNavigateBack) { Icon(Icons.Default.Close, "Close") }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        bottomBar = {
            Surface(shadowElevation = 16.dp, tonalElevation = 3.dp, color = MaterialTheme.colorScheme.surface) {
                // The system-bar insets keep both buttons clear of the navigation bar.
                Row(
                    modifier = Modifier.padding(16.dp).windowInsetsPadding(WindowInsets.systemBars),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The early return leaves only the case where loading is done and tx is
                    // non-null, which the tx!! below relies on.
                    Button(
                        onClick = {
                            if (loading || tx == null) return@Button
                            // PDF generation
                            PrintHelper.printReceipt(context, transactionId, tx!!, saleItems)
                        },
                        modifier = Modifier.weight(1f).height(56.dp),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        ),
                        elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp)
                    ) { Icon(Icons.Default.Share, null); Spacer(Modifier.width(8.dp)); Text("শেয়ার/প্রিন্ট", fontWeight = FontWeight.Bold, fontSize = 16.sp) }

                    // Height 56dp with aspect ratio 1 makes this a 56 by 56 square beside the
                    // weighted print button.
                    FilledTonalButton(
                        onClick = onNavigateBack,
                        modifier = Modifier.height(56.dp).aspectRatio(1f),
                        shape = RoundedCornerShape(16.dp),
                        colors = ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)
                    ) { Icon(Icons.Default.Home, "Home", tint = MaterialTheme.colorScheme.onSecondaryContainer) }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Box(Modifier.fillMaxSize().padding(paddingValues)) {
            // Three mutually exclusive bodies, checked in order, so loading wins over a null tx
            // while the fetch runs.
            if (loading) {
                CircularProgressIndicator(Modifier.align(Alignment.Center), color = MaterialTheme.colorScheme.primary)
            } else if (tx == null) {
                Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(Icons.Default.Receipt, null, Modifier.size(64.dp), tint = MaterialTheme.colorScheme.outlineVariant)
                    Spacer(Modifier.height(16.dp))
                    Text("রিসিপ্ট পাওয়া যায়নি", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
            } else {
                // The whole receipt scrolls as one column, so long item lists push the totals and
                // the return button down.
                Column(
                    modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(Modifier.size(64.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer), contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.CheckCircle, null, Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("লেনদেন সম্পন্ন হয়েছে!", color = MaterialTheme.colorScheme.primary, fontSize = 20.sp, fontWeight = FontWeight.Black)
                    // The large headline amount is the stored totalAmount, truncated toward zero
                    // by toLong, so 99.9 shows as 99.
                    Text("৳ ${total.toLong()}", color = MaterialTheme.colorScheme.onSurface, fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, modifier = Modifier.padding(top = 4.dp))
                    Spacer(Modifier.height(24.dp))

                    Card(
                        modifier = Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(16.dp)),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                    ) {
                        Column(Modifier.padding(20.dp)) {
                            // Header Info
                            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                                Text("ইনভয়েস নং:", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                // The invoice number is the first eight characters of the id in
                                // upper case; an id shorter than eight is shown whole.
                                Text(transactionId.take(8).uppercase(), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }
                            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth().padding(top = 4.dp)) {
                                Text("তারিখ:", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                Text(dateStr, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                            }

                            HorizontalDivider(Modifier.padding(vertical = 16.dp), color = MaterialTheme.colorScheme.outlineVariant)

                            // Items Header
                            Row(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                                // Header weights 2, 1.5, 1 and 1.5 match the item row weights
                                // below, so the headings line up over their columns.
                                Text("আইটেম", Modifier.weight(2f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, fontSize = 12.sp)
                                Text("পরিমাণ", Modifier.weight(1.5f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, fontSize = 12.sp, textAlign = TextAlign.Center)
                                Text("দর", Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Bold, fontSize = 12.sp, textAlign = TextAlign.End)
                                Text("মোট", Modifier.weight(1.5f), color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Black, fontSize = 14.sp, textAlign = TextAlign.End)
                            }
                            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

                            // Items List
                            saleItems.forEach { item ->
                                val name = item["nameSnapshot"]?.toString() ?: item["productName"]?.toString() ?: item["name"]?.toString() ?: "..."
                                // Any Number is read, as in the subtotal fold, so a quantity
                                // stored as a Double shows and counts here as it does there.
                                val qty = (item["quantity"] as? Number)?.toInt() ?: 0
                                // Same price fallback chain as the subtotal, so a row's figures
                                // agree with what that row adds to the subtotal.
                                val sellPrice = (item["sellPriceSnapshot"] ?: item["sellPrice"] ?: item["sellprice"] ?: item["totalPrice"]).toNumber()
                                // Same rule as the subtotal fold: totalPrice is used only when the
                                // key exists and the quantity is 0.
                                val subtotalVal = if (item.containsKey("totalPrice") && qty == 0) (item["totalPrice"]).toNumber() else qty * sellPrice

                                Row(Modifier.fillMaxWidth().padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(name, Modifier.weight(2f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurface)
                                    // A missing unit leaves an empty string after the quantity,
                                    // for example "2 " rather than "2 kg".
                                    Text("${qty} ${item["unit"] ?: ""}", Modifier.weight(1.5f), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
                                    // Price and row total are shown truncated to whole numbers,
                                    // while the subtotal sums the unrounded values, so the rows
                                    // can add up to less than the subtotal shown.
                                    Text("${sellPrice.toLong()}", Modifier.weight(1f), fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.End)
                                    Text("${subtotalVal.toLong()}", Modifier.weight(1.5f), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface, textAlign = TextAlign.End)
                                }
                                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f), thickness = 1.dp)
                            }

                            // Totals
                            Column(Modifier.padding(top = 16.dp)) {
                                // The subtotal is the only total taken from the items; the rows
                                // below come from the transaction fields.
                                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) { Text("সাবটোটাল", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp); Text("${subtotal.toLong()}", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                                // Discount and shipping rows appear only for amounts above zero; a
                                // zero or missing field hides the row.
                                if(discount > 0) Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) { Text("ছাড়", color = MaterialTheme.colorScheme.primary, fontSize = 13.sp); Text("- ${discount.toLong()}", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                                if(shipping > 0) Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) { Text("শিপিং", color = MaterialTheme.colorScheme.tertiary, fontSize = 13.sp); Text("+ ${shipping.toLong()}", color = MaterialTheme.colorScheme.tertiary, fontWeight = FontWeight.Bold, fontSize = 13.sp) }
                                // The due row needs both a type equal to "sale" and a positive
                                // dueAmount; the comparison is equals on the raw field value.
                                if(tx?.get("type") == "sale" && due > 0) Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalArrangement = Arrangement.SpaceBetween) { Text("বাকি যোগ", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, fontSize = 13.sp); Text("+ ${due.toLong()}", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, fontSize = 13.sp) }

                                HorizontalDivider(Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.outlineVariant)
                                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    // The paid amount is shown under the bill label as its own
                                    // figure, next to the stored total.
                                    Column { Text("মোট বিল", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Black, fontSize = 16.sp); Text("${paid.toLong()} পরিশোধ", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Medium) }
                                    Text("${total.toLong()}", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp)
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(24.dp))
                    // Only sale transactions offer a return; the button just raises the flag that
                    // opens the sheet.
                    if (tx?.get("type")?.toString() == "sale") {
                        OutlinedButton(
                            onClick = { showReturnSheet = true },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.error)
                        ) { Text("পণ্য ফেরত (Return)", fontWeight = FontWeight.Bold) }
                    }
                    Spacer(Modifier.height(120.dp))
                }
            }
        }

        // The sheet also needs tx loaded, so the flag alone never opens it over the spinner or the
        // not-found view.
        if (showReturnSheet && tx != null) {
            ModalBottomSheet(onDismissRequest = { showReturnSheet = false }, containerColor = MaterialTheme.colorScheme.surface) {
                // The state holders are passed as objects, and the result of ReceiptSheetContent
                // is invoked with the sheet's ColumnScope as its receiver.
                ReceiptSheetContent(coroutineScope, tx!!, transactionId, onNavigateBack, saleItemsState, isReturningState, snackbarHostState, showReturnSheetState)(this)
            }
        }
    }
}
