/*
 * Shows one customer or supplier and their transactions, kept live from Firestore. Two snapshot
 * listeners write the party document and its transaction list into remembered Compose state, and
 * the list below redraws from those two values on each update. Tapping a pending instalment stores
 * its transaction id, schedule, monthIndex and amount in remembered holders and opens a confirm
 * dialog. The dialog's confirm button receives those holders together with the loading flag and
 * the snackbar host. TransactionRow draws a single transaction and StatCard draws a single
 * labelled figure.
 */
package com.galvoro.shop.ui

import android.content.Intent
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import coil.compose.AsyncImage
import com.google.firebase.Timestamp
import com.google.firebase.firestore.Query
import com.galvoro.shop.utils.FirebaseUtils
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A partyType of exactly "customer" reads the customers collection, and any other value reads
 * suppliers. onTransactionClick receives a transaction id and a flag, and onNavigateToPayment
 * receives two strings built by the pay button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PartyDetailScreen(
    partyId: String,
    partyType: String,
    onNavigateBack: () -> Unit,
    onNavigateToPayment: (String, String) -> Unit,
    onTransactionClick: (String, Boolean) -> Unit
) {
    // Kept as a state object rather than only a delegate so TopBarActions can be given the state
    // itself. It stays null until a snapshot of an existing party document arrives.
    val pDataState = remember { mutableStateOf<Map<String, Any?>?>(null) }
    var pData by pDataState
    // Each map is one transaction document's fields with its document id added under "id".
    var transactions by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Held as a state object so the dialog's confirm button can switch the spinner on and off for
    // the whole screen.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    val context = LocalContext.current

    // ── EMI Confirm System ─────────────────────────────────
    val coroutineScope = rememberCoroutineScope()
    // Remembered so the same host survives recomposition and the confirm button can show messages
    // in the Scaffold's snackbar slot.
    val snackbarHostState = remember { SnackbarHostState() }
    // Holders in the types confirmPayment takes; the index holds the instalment's monthIndex.
    val showConfirmDialog = remember { mutableStateOf(false) }
    val selectedTxId = remember { mutableStateOf("") }
    val selectedSchedule = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // -1 marks that no instalment has been picked yet.
    val selectedInstallmentIndex = remember { mutableIntStateOf(-1) }
    val selectedInstallmentAmount = remember { mutableDoubleStateOf(0.0) }

    // Only partyId is a key, so a new partyId removes the old listeners through onDispose and
    // registers fresh ones. A change to partyType alone does not re-run this block.
    DisposableEffect(partyId) {
        val collection = if (partyType == "customer") "customers" else "suppliers"

        val partyRef = FirebaseUtils.getShopCollection(collection).document(partyId)
        // Firestore serves a query that filters on partyId and orders by createdAt from a
        // composite index. Results arrive newest first.
        val txRef = FirebaseUtils.getShopCollection("transactions")
            .whereEqualTo("partyId", partyId)
            .orderBy("createdAt", Query.Direction.DESCENDING)

        // A missing document or an error callback leaves pData unchanged. If no document ever
        // arrives, pData stays null and the not-found text is shown.
        val partyReg = partyRef.addSnapshotListener { snapshot, _ ->
            if (snapshot != null && snapshot.exists()) {
                pData = snapshot.data
            }
        }

        // loading is cleared on every callback, including error callbacks where the snapshot is
        // null. That way the spinner ends even if the query fails, and transactions keeps its last
        // list.
        val txReg = txRef.addSnapshotListener { snapshot, _ ->
            if (snapshot != null) {
                // A document with no data becomes an empty map. Appending "id" replaces any stored
                // field that has the same name.
                transactions = snapshot.documents.map { it.data?.plus("id" to it.id) ?: emptyMap() }
            }
            loading = false
        }

        // Removing both registrations stops callbacks from writing into this screen's state after
        // it leaves composition.
        onDispose {
            partyReg.remove()
            txReg.remove()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    val phone = pData?.get("phone")?.toString() ?: ""
                    // Call and WhatsApp.
                    TopBarActions(context, pDataState)

                    IconButton(onClick = {
                        val intent = Intent(Intent.ACTION_SENDTO, "smsto:$phone".toUri())
                        intent.putExtra("sms_body", "নমস্কার,\n\nআপনার দোকানের বাকির পরিমাণ: ৳${pData?.get("due") ?: 0}")
                        context.startActivity(intent)
                    }) { Icon(Icons.Default.Message, tint = Color.Blue, contentDescription = null) }
                }
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        // ── Confirm Dialog ─────────────────────────────────────
        if (showConfirmDialog.value) {
            // The dialog sits above the content whenever the flag is set. Dismissing it only
            // clears the flag, so the holders keep the last instalment that was picked.
            AlertDialog(
                onDismissRequest = { showConfirmDialog.value = false },
                title = { Text("কিস্তি কনফার্ম", fontWeight = FontWeight.Bold) },
                text = {
                    Text(
                        "আপনি কি কিস্তি নম্বর ${selectedInstallmentIndex.intValue} (৳${"%.0f".format(selectedInstallmentAmount.doubleValue)}) কনফার্ম করতে চান?\n\nকনফার্ম করার পর আর পরিবর্তন করা যাবে না।",
                        lineHeight = 18.sp
                    )
                },
                // One batch marks the entry of that monthIndex paid (its other keys kept) and
                // moves the amount from the party's due to its totalPaid.
                confirmButton = {
                    PaymentButtonContent(
                        coroutineScope, partyType, partyId, snackbarHostState, showConfirmDialog, loadingState,
                        selectedTxId, selectedSchedule, selectedInstallmentIndex, selectedInstallmentAmount
                    )
                },
                dismissButton = { CancelDialogButton(showConfirmDialog) }
            )
        }

        // Only the transactions listener clears loading, so the spinner can end before the party
        // document has arrived.
        if (loading) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(32.dp)) }
        } else if (pData == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { Text("\u09aa\u09be\u0993\u09df\u09be \u09af\u09be\u09df\u09a8\u09bf") }
        } else {
            // pData is a delegated property, so Kotlin cannot smart-cast it after the null check.
            // The explicit assertion reads the value checked just above.
            val data = pData!!
            val name = data["name"]?.toString() ?: "N/A"
            val phone = data["phone"]?.toString() ?: ""
            // A due value that is missing or not a number is shown as 0.0.
            val due = (data["due"] as? Number)?.toDouble() ?: 0.0
            val img = data["image"]?.toString() ?: ""
            val address = data["address"]?.toString() ?: ""
            val gName = data["guarantorName"]?.toString() ?: ""
            val gPhone = data["guarantorPhone"]?.toString() ?: ""
            val gImg = data["guarantorImage"]?.toString() ?: ""

            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // ── Party Info Header ──────────────────────────────
                item { with(PartyDetailScreenItemSurface(img, name, phone, address, due)) { Content() } }

                item {
                    // Each transaction counts its totalAmount and falls back to amount. For
                    // example, {totalAmount: 500, amount: 300} adds 500, {amount: 200} adds 200,
                    // and a transaction with neither adds 0.
                    val totalAmount = transactions.sumOf {
                        ((it["totalAmount"] as? Number ?: it["amount"] as? Number)?.toDouble() ?: 0.0)
                    }
                    // A missing or non-numeric paidAmount adds 0.
                    val totalPaid = transactions.sumOf { (it["paidAmount"] as? Number)?.toDouble() ?: 0.0 }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // toInt truncates, so a total of 1499.9 shows as 1499.
                        StatCard("মোট", "৳${totalAmount.toInt()}", Modifier.weight(1f))
                        StatCard("জমা", "৳${totalPaid.toInt()}", Modifier.weight(1f))
                        StatCard("লেনদেন", "${transactions.size}", Modifier.weight(1f))
                    }
                }

                // ── EMI Cards ─────────────────────────────────
                val emiTransactions = transactions.filter { it.containsKey("emiSchedule") }

                // ── Payment Button — EMI থাকলে লুকাবে ────────────
                val hasEmiSchedule = emiTransactions.any { tx ->
                    val schedule = (tx["emiSchedule"] as? List<*>)?.filterIsInstance<Map<*, *>>()
                    // Non-map entries in a schedule are dropped before the test. A single entry
                    // whose status equals "pending", in any EMI transaction, is enough to hide the
                    // pay button.
                    schedule != null && schedule.any { inst -> inst["status"] == "pending" }
                }

                // The button passes the party's id and name; the route picks payment in or out.
                if (!hasEmiSchedule) {
                    // The button takes the navigation callback plus the party id, name and type.
                    item { with(PartyDetailScreenPayButton(onNavigateToPayment, partyId, name, partyType)) { Content() } }
                }

                // Only transactions that have an emiSchedule key get instalment rows, and each
                // schedule is listed under the same heading.
                if (emiTransactions.isNotEmpty()) {
                    item { Text("কিস্তি", fontWeight = FontWeight.Bold, fontSize = 14.sp) }

                    emiTransactions.forEach { emiTx ->
                        val schedule = (emiTx["emiSchedule"] as? List<*>)?.filterIsInstance<Map<String, Any>>()
                            ?: emptyList()
                        // "id" is always present here because the transactions listener adds it to
                        // every map.
                        val txId = emiTx["id"].toString()

                        // The visible number is the entry's position in the schedule plus one. The
                        // dialog instead shows the stored monthIndex, so a schedule whose
                        // monthIndex starts at 0 shows "1" in the row and "0" in the dialog.
                        items(schedule) { installment ->
                            val index = schedule.indexOf(installment)
                            val amount = (installment["amount"] as? Number)?.toDouble() ?: 0.0
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text("কিস্তি ${index + 1}: ৳${amount.toInt()}", fontSize = 12.sp)
                                // Only the exact status "pending" gets a confirm button. Any other
                                // status, including a missing one, shows the paid label.
                                if (installment["status"] == "pending") {
                                    // The click stores the transaction id, the whole schedule, the
                                    // monthIndex (0 when it is missing) and the amount. It then
                                    // opens the dialog, which reads these values when it composes.
                                    TextButton(onClick = {
                                        selectedTxId.value = txId
                                        selectedSchedule.value = schedule
                                        selectedInstallmentIndex.intValue = (installment["monthIndex"] as? Number)?.toInt() ?: 0
                                        selectedInstallmentAmount.doubleValue = amount
                                        showConfirmDialog.value = true
                                    }) { Text("কনফার্ম") }
                                } else {
                                    Text("পরিশোধিত", fontSize = 12.sp, color = Color(0xFF388E3C))
                                }
                            }
                        }
                    }
                }

                // ── Guarantor Section ─────────────────────────
                if (gName.isNotBlank() || gImg.isNotBlank()) {
                    // The guarantor section appears when either the name or the image URL is
                    // non-blank, so it can show an image with an empty name.
                    item { Text("জামিনদার", fontWeight = FontWeight.Bold, fontSize = 14.sp) }

                    item {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The image and its spacer are drawn only when a URL is present, so
                            // the text then starts at the row's edge.
                            if (gImg.isNotBlank()) {
                                AsyncImage(
                                    model = gImg,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .size(48.dp)
                                        .clip(CircleShape)
                                )
                                Spacer(Modifier.width(10.dp))
                            }
                            Column {
                                Text(gName, fontWeight = FontWeight.Bold, fontSize = 13.sp)
                                if (gPhone.isNotBlank()) Text(gPhone, fontSize = 11.sp, color = Color.Gray)
                            }
                        }
                    }
                }

                item { Text("লেনদেন", fontWeight = FontWeight.Bold, fontSize = 14.sp) }

                // Every transaction is listed here in query order, including the ones that also
                // appear as instalment rows above.
                items(transactions) { tx ->
                    TransactionRow(tx, onTransactionClick)
                }

            }
        }
    }
}

/**
 * Reads the amounts with the same fallbacks as the totals in PartyDetailScreen. Tapping the card
 * passes the transaction's id to onClick.
 */
@Composable
private fun TransactionRow(map: Map<String, Any?>, onClick: (String, Boolean) -> Unit) {
    val id = map["id"]?.toString() ?: ""
    val type = map["type"]?.toString() ?: ""
    // totalAmount is preferred over amount, matching the total StatCard so a row and the total
    // agree.
    val amount = (map["totalAmount"] as? Number ?: map["amount"] as? Number)?.toDouble() ?: 0.0
    val paid = (map["paidAmount"] as? Number)?.toDouble() ?: 0.0
    val due = (map["dueAmount"] as? Number)?.toDouble() ?: 0.0
    val ts = map["createdAt"]
    val note = map["note"]?.toString() ?: ""

    // The formatter is built on each composition and uses the device's default locale: for example
    // day, short month, then 12-hour time with an AM/PM marker.
    val sdf = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
    // Only a Firestore Timestamp is formatted. Any other value, or a missing one, shows "N/A".
    val dateStr = if (ts is Timestamp) sdf.format(ts.toDate()) else "N/A"
    // Any type that contains "sale" as a substring counts as a sale. A sale picks the blue cart
    // style and every other type picks the green payments style.
    val isSale = type.contains("sale")

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick(id, true) },
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier
                        .size(36.dp)
                        .background(
                            if (isSale) Color.Blue.copy(alpha = 0.05f) else Color(0xFF388E3C).copy(alpha = 0.05f),
                            CircleShape
                        ), contentAlignment = Alignment.Center
                ) {
                    Icon(
                        if (isSale) Icons.Default.ShoppingCart else Icons.Default.Payments,
                        null,
                        Modifier.size(18.dp),
                        tint = if (isSale) Color.Blue else Color(0xFF388E3C)
                    )
                }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (isSale) "\u09ac\u09bf\u0995\u09cd\u09b0\u09af\u09bc" else "লেনদেন",
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                    Text(dateStr, fontSize = 9.sp, color = Color.Gray)
                }
                // The amount is truncated to a whole number, the same way the stat cards show
                // theirs.
                Text("৳${amount.toInt()}", fontWeight = FontWeight.Black, fontSize = 15.sp)
            }

            // The paid/due strip appears only for sales that have a due amount above zero. A sale
            // with due 0 shows just the header row.
            if (isSale && due > 0) {
                Spacer(Modifier.height(6.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .background(
                            MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                            RoundedCornerShape(4.dp)
                        )
                        .padding(6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "জমা: ৳${paid.toInt()}",
                        fontSize = 9.sp,
                        color = Color(0xFF388E3C),
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "বাকি: ৳${due.toInt()}",
                        fontSize = 9.sp,
                        color = Color(0xFFD32F2F),
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // The note is cut to one line, so long notes show only their start.
            if (note.isNotBlank()) {
                Text(
                    note,
                    modifier = Modifier.padding(top = 4.dp),
                    fontSize = 9.sp,
                    color = Color.Gray,
                    maxLines = 1
                )
            }
        }
    }
}

/**
 * The caller's modifier goes on the Surface, so a Row can hand each card an equal weight. Inside,
 * the label sits above the value and both are centred.
 */
@Composable
internal fun StatCard(label: String, value: String, modifier: Modifier = Modifier) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
    ) {
        Column(Modifier.padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Text(label, fontSize = 10.sp, color = Color.Gray)
            Text(value, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        }
    }
}
