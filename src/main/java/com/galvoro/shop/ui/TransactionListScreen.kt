/*
 * Shows a paged list of transaction records held as string-keyed maps, filtered on the device by
 * type, date window and free-text search, with bottom sheets and a date picker to change those
 * filters. TransactionListScreen keeps its paging state in MutableState holders and passes them to
 * loadTransactions, first for a refresh and then once per page when the trailing list item is
 * composed. On each recomposition a remembered filter chain derives the visible rows from the
 * loaded ones. The screen then renders a shimmer placeholder, an empty state or a LazyColumn of
 * TransactionCard rows. TransactionCard turns one map into a title, type label, amount and status,
 * with defaults for missing fields, and ShimmerTransactionCard is the pulsing placeholder.
 */
package com.galvoro.shop.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.firebase.firestore.DocumentSnapshot
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The navigation lambdas go to the bottom bar, and TransactionOpenAction wraps onOpenTransaction
 * for each row. The filter values are never passed to loadTransactions, so they only choose among
 * rows that are already loaded.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TransactionListScreen(
    initialFilter: String? = null,
    onNavigateToHome: () -> Unit,
    onNavigateToParty: () -> Unit,
    onNavigateToInventory: () -> Unit,
    onNavigateToMore: () -> Unit,
    onOpenTransaction: (String, Boolean, Boolean) -> Unit
) {
    // These five are kept as MutableState objects instead of being delegated with by, so
    // loadTransactions receives the holders themselves rather than snapshots of their values.
    val transactions = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    // Starts true, so the first composition, before any load has run, takes the shimmer branch
    // (loading and no rows).
    val loading = remember { mutableStateOf(true) }
    val loadingMore = remember { mutableStateOf(false) }
    // Paging cursor, null before the first page, handed to every loadTransactions call.
    val lastDocument = remember { mutableStateOf<DocumentSnapshot?>(null) }
    // Starts true so the trailing paging item exists; the empty state can only appear once this is
    // false.
    val hasMore = remember { mutableStateOf(true) }
    var query by remember { mutableStateOf("") }
    // Keys must match the lowercase type strings and the filter sheet's option keys; a null
    // initialFilter means "all".
    var selectedFilter by remember { mutableStateOf(initialFilter ?: "all") }
    // Defaults to "today", so on open only rows timestamped from local midnight onward, or rows
    // with no Long timestamp, are shown.
    var dateFilter by remember { mutableStateOf("today") }
    // The picked day in epoch millis; stays null until OK is pressed in the picker.
    var selectedCustomDate by remember { mutableStateOf<Long?>(null) }

    // Each flag gates one overlay; the date sheet's custom option closes the sheet and opens the
    // picker in the same click.
    var showFilterSheet by remember { mutableStateOf(false) }
    var showDateSheet by remember { mutableStateOf(false) }
    var showDatePicker by remember { mutableStateOf(false) }

    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Handle initialFilter change
    LaunchedEffect(initialFilter) {
        // Only a non-null new initialFilter overrides the user's choice; if it changes back to
        // null, the current selection is kept.
        if (initialFilter != null) selectedFilter = initialFilter
    }

    // Initial load
    LaunchedEffect(Unit) {
        // Runs once when the screen enters composition, with isRefresh = true; the trailing list
        // item later calls the same function with isRefresh = false for the following pages.
        loadTransactions(loading, loadingMore, lastDocument, scope, transactions, hasMore, isRefresh = true)
    }

    // Recomputed only when one of these five keys changes; the three steps narrow the list in the
    // order type, date, search, each working on the previous result.
    val filtered = remember(transactions.value, query, selectedFilter, dateFilter, selectedCustomDate) {
        var list = transactions.value

        // 1. Filter by Type
        if (selectedFilter != "all") {
            // Elvis binds tighter than ==, so a row with no string type is compared as "sale". For
            // example, filter "sale" keeps untyped rows and filter "expense" drops them. The row's
            // type is lowercased but the filter key is not.
            list = list.filter { (it["type"] as? String)?.lowercase() ?: "sale" == selectedFilter }
        }

        // 2. Filter by Date
        if (dateFilter != "all") {
            // Local midnight of the current day in the default time zone; the week and month
            // boundaries below are zeroed the same way.
            val cal = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            val today = cal.timeInMillis
            // Yesterday's window is the 86400000 ms (24 h) before today's midnight: with midnight
            // at T, a row matches when T - 86400000 <= ts < T.
            val yesterday = today - 86400000L
            // Moves to the calendar's firstDayOfWeek within the current week, at midnight, so
            // "this_week" keeps rows from that day onward.
            val thisWeek = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                set(Calendar.DAY_OF_WEEK, firstDayOfWeek)
            }.timeInMillis
            // Midnight on the first day of the current month.
            val thisMonth = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
                set(Calendar.DAY_OF_MONTH, 1)
            }.timeInMillis

            // Rows whose timestamp is missing or is not a Long skip the date filter and are always
            // kept. The today, this_week and this_month cases apply only a lower bound.
            list = list.filter { tx ->
                val ts = tx["timestamp"] as? Long ?: return@filter true
                when (dateFilter) {
                    "today" -> ts >= today
                    "yesterday" -> ts in yesterday..<today
                    "this_week" -> ts >= thisWeek
                    "this_month" -> ts >= thisMonth
                    "custom" -> {
                        // The custom window starts from localDayStart of the picked millis, or of
                        // 0L when nothing was picked. Hour, minute and second are then zeroed in
                        // the default zone, and milliseconds are left as localDayStart returned
                        // them.
                        val cCal = Calendar.getInstance().apply { timeInMillis = localDayStart(selectedCustomDate ?: 0L) }
                        cCal.set(Calendar.HOUR_OF_DAY, 0)
                        cCal.set(Calendar.MINUTE, 0)
                        cCal.set(Calendar.SECOND, 0)
                        val start = cCal.timeInMillis
                        // Exactly one 24-hour span: start is inclusive and start + 86400000 is
                        // exclusive.
                        val end = start + 86400000L
                        ts in start..<end
                    }
                    else -> true
                }
            }
        }

        // 3. Filter by Search Query
        if (query.isNotBlank()) {
            // The query is trimmed and lowercased once, and each field is lowercased per row, so
            // matching is a case-insensitive substring test. For example, " INV-7 " becomes
            // "inv-7" and matches the invoiceNo "INV-702".
            val q = query.trim().lowercase()
            // A row passes if any of id, customerName, invoiceNo or type contains the query.
            // Missing or non-string fields count as empty text, which never contains the non-empty
            // trimmed query.
            list = list.filter { tx ->
                val id = (tx["id"] as? String ?: "").lowercase()
                val party = (tx["customerName"] as? String ?: "").lowercase()
                val inv = (tx["invoiceNo"] as? String ?: "").lowercase()
                val type = (tx["type"] as? String ?: "").lowercase()
                id.contains(q) || party.contains(q) || inv.contains(q) || type.contains(q)
            }
        }
        list
    }

    // --- BottomSheets & Dialogs ---
    if (showFilterSheet) {
        // Choosing an option sets selectedFilter and closes the sheet in one click; dismissing the
        // sheet leaves the filter unchanged.
        ModalBottomSheet(onDismissRequest = { showFilterSheet = false }, containerColor = MaterialTheme.colorScheme.surface) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text("লেনদেন ধরন ফিল্টার করুন", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 16.dp))
                // Keys mirror the type strings checked by the list filter and by TransactionCard;
                // the selected key is drawn in the primary color.
                val options = listOf(
                    "all" to "সব লেনদেন",
                    "sale" to "বিক্রি",
                    "purchase" to "ক্রয়",
                    "expense" to "খরচ",
                    "payment_in" to "পেমেন্ট ইন (জমা)",
                    "payment_out" to "পেমেন্ট আউট (খরচ)",
                    "return" to "রিটার্ন (ফেরত)"
                )
                options.forEach { (key, label) ->
                    TextButton(
                        onClick = { selectedFilter = key; showFilterSheet = false },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        colors = ButtonDefaults.textButtonColors(contentColor = if (selectedFilter == key) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                    ) { Text(label) }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    if (showDateSheet) {
        // Date range sheet; picking a preset writes dateFilter directly and closes the sheet.
        ModalBottomSheet(onDismissRequest = { showDateSheet = false }, containerColor = MaterialTheme.colorScheme.surface) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(text = "সময় পরিবর্তন করুন", fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 16.dp))
                // Keys must match the cases in the date filter's when and in the header label's
                // when.
                val options = listOf("all" to "সকল সময়", "today" to "আজ", "yesterday" to "গতকাল", "this_week" to "এই সপ্তাহ", "this_month" to "এই মাস", "custom" to "নির্দিষ্ট তারিখ সিলেক্ট করুন")
                options.forEach { (key, label) ->
                    TextButton(
                        onClick = { if (key == "custom") { showDatePicker = true; showDateSheet = false } else { dateFilter = key; showDateSheet = false } },
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        colors = ButtonDefaults.textButtonColors(contentColor = if (dateFilter == key) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
                    ) { Text(label) }
                }
                Spacer(Modifier.height(24.dp))
            }
        }
    }

    if (showDatePicker) {
        // Created inside the if, so the state is forgotten when the dialog closes and each opening
        // starts with no preselected day.
        val datePickerState = rememberDatePickerState()
        // OK copies selectedDateMillis, which may be null, and switches dateFilter to "custom";
        // Cancel or dismissing changes neither value.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = { TextButton(onClick = { selectedCustomDate = datePickerState.selectedDateMillis; dateFilter = "custom"; showDatePicker = false }) { Text("OK") } },
            dismissButton = { TextButton(onClick = { showDatePicker = false }) { Text("Cancel") } }
        ) { DatePicker(state = datePickerState) }
    }

    // The bottom bar marks the Transactions tab and passes an empty lambda for it, so tapping the
    // current tab does nothing.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = { TopAppBar(title = { Text("লেনদেন") }) },
        bottomBar = { AppBottomBar(AppBottomTab.Transactions, onNavigateToHome = onNavigateToHome, onNavigateToTransactions = {}, onNavigateToParty = onNavigateToParty, onNavigateToInventory = onNavigateToInventory, onNavigateToMore = onNavigateToMore) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {

            // Search and Filter Header Section
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(bottom = 0.dp)
            ) {
                // Unified Search Field
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                ) {
                    // Each keystroke updates query, which is a key of the filtered remember, so
                    // the list is refiltered at once.
                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = { Text("লেনদেন খুঁজুন") },
                        leadingIcon = { Icon(Icons.Default.Search, null) },
                        suffix = {
                            if (query.isNotEmpty()) {
                                // Counts the rows passing all three filters, not the search alone,
                                // and appears only while the query is non-empty.
                                Text("${filtered.size}")
                            }
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.3f),
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(0.3f),
                            focusedBorderColor = MaterialTheme.colorScheme.primary,
                            unfocusedBorderColor = Color.Transparent
                        )
                    )
                }

                // Date and Filter Controls Row
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Date Picker Button
                    Row(
                        modifier = Modifier.clickable { showDatePicker = true }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A click anywhere in this row opens the date picker directly, skipping
                        // the preset sheet.
                        Icon(Icons.Default.CalendarMonth, null, modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        Spacer(Modifier.width(8.dp))
                        Text("তারিখ: ", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(0.6f), fontSize = 12.sp)
                        // Label for the active range; custom shows the picked day in the pattern
                        // dd MMM yyyy for the default locale. A custom filter with no picked day,
                        // and "all", fall back to fixed texts.
                        val dateLabelText = when(dateFilter) {
                            "today" -> "আজ"
                            "yesterday" -> "গতকাল"
                            "this_week" -> "এই সপ্তাহ"
                            "this_month" -> "এই মাস"
                            "custom" -> selectedCustomDate?.let { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date(it)) } ?: "তারিখ"
                            else -> "সকল"
                        }
                        Text(text = dateLabelText, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                    }

                    // The weighted spacer pushes the change link and the filter button to the
                    // right edge.
                    Spacer(Modifier.weight(1f))

                    // Date range change button
                    Text(
                        "পরিবর্তন",
                        modifier = Modifier.clickable { showDateSheet = true }.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium
                    )

                    Spacer(Modifier.width(8.dp))

                    // Filter Icon Box
                    Surface(
                        onClick = { showFilterSheet = true },
                        modifier = Modifier.size(36.dp),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                        color = MaterialTheme.colorScheme.surface
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Icon(Icons.Default.FilterList, null, modifier = Modifier.size(20.dp))
                        }
                    }
                }
                HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
            }

            Box(modifier = Modifier.fillMaxSize()) {
                // The placeholder shows only while a load is pending and no rows exist; once rows
                // exist, later loads keep showing the list.
                if (loading.value && transactions.value.isEmpty()) {
                    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        repeat(6) { ShimmerTransactionCard() }
                    }
                } else if (!loading.value && filtered.isEmpty() && !hasMore.value) {
                    // Shown once every page is loaded; until then the paging item below fetches older
                    // pages that may hold matches.
                    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Default.Search, null, modifier = Modifier.size(64.dp), tint = MaterialTheme.colorScheme.outline.copy(0.4f))
                        Spacer(Modifier.height(16.dp))
                        Text("কোনো লেনদেন পাওয়া যায়নি", color = MaterialTheme.colorScheme.outline, fontSize = 16.sp)
                        // The reset button appears only when a query or a date range other than
                        // "all" is active, and it clears those two while leaving the type filter
                        // as it is.
                        if (query.isNotEmpty() || dateFilter != "all") {
                            TextButton(onClick = { query = ""; dateFilter = "all" }) {
                                Text("সব ফিল্টার বাদ দিন")
                            }
                        }
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(16.dp, 12.dp, 16.dp, 120.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Rows come from filtered, so paging continues even when the filters hide
                        // every loaded row.
                        items(filtered) { tx ->
                            TransactionCard(tx, TransactionOpenAction(tx, onOpenTransaction))
                        }
                        // While hasMore is true, a trailing item drives paging: composing it
                        // starts a load, and during that load it shows a placeholder card.
                        if (hasMore.value) {
                            item {
                                if (loadingMore.value) {
                                    ShimmerTransactionCard()
                                } else {
                                    // The effect runs when the else branch enters composition,
                                    // that is, when the trailing item is composed with no load in
                                    // progress. If loadingMore goes true and back to false, the
                                    // branch leaves and re-enters composition, so a new effect can
                                    // request the next page while the item is still on screen.
                                    LaunchedEffect(Unit) { loadTransactions(loading, loadingMore, lastDocument, scope, transactions, hasMore, isRefresh = false) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Every field is read with a safe cast and a fallback, so missing or wrongly typed values produce
 * defaults rather than exceptions.
 */
@Composable
fun TransactionCard(tx: Map<String, Any?>, onClick: () -> Unit) {
    val id = tx["id"] as? String ?: ""
    // Only the last four characters of the id are shown, so "a1b2c3d4" gives "c3d4"; ids of four
    // characters or fewer are shown whole.
    val shortId = if (id.length > 4) id.takeLast(4) else id
    // A missing type defaults to "sale", matching the list filter, and unknown types also get the
    // sale label and color below.
    val type = (tx["type"] as? String ?: "sale").lowercase()
    val prefix = when (type) {
        "sale" -> "বিক্রি"
        "purchase" -> "ক্রয়"
        "payment_in" -> "পেমেন্ট ইন"
        "payment_out" -> "পেমেন্ট আউট"
        "return" -> "রিটার্ন"
        "expense" -> "খরচ"
        else -> "বিক্রি"
    }
    val primarycolor = MaterialTheme.colorScheme.primary
    val accentcolor = MaterialTheme.colorScheme.secondary
    val redcolor = Color(0xFFE53935)
    val browncolor = Color(0xFF795548)
    // Purchase, expense and payment_out share the fixed red, sale uses the theme secondary color
    // and payment_in uses the primary color.
    val typecolor = when(type) {
        "sale" -> accentcolor
        "purchase","expense","payment_out" -> redcolor
        "return" -> browncolor
        "payment_in" -> primarycolor
        else -> accentcolor
    }

    // Takes the first non-null of these keys; a key mapped to null counts as missing, and the
    // chain ends in "Walk-in", so partyName is never null.
    val partyName = tx["customerName"] ?: tx["partyName"] ?: tx["supplierName"] ?: tx["productName"] ?: "Walk-in"
    // The title falls back to a cash label built from the type prefix when the name is blank, is
    // the text "null" or is "Walk-in".
    val displayTitle = if(partyName.toString().isNotBlank() && partyName.toString() != "null" && partyName.toString() != "Walk-in") partyName.toString() else "নগদ $prefix"

    // totalAmount takes precedence over amount.
    val rawAmount = tx["totalAmount"] ?: tx["amount"]
    // Whole numbers are shown without decimals and others with two, using Locale.US so the
    // separator is always a dot; sales show the absolute value. For example, a sale of -1250.0
    // gives "1250" and 99.5 gives "99.50". Non-numbers print through toString, and a missing
    // amount prints "0".
    val amountStr = if (rawAmount is Number) {
        var dVal = rawAmount.toDouble()
        if (type == "sale") dVal = kotlin.math.abs(dVal)
        if (dVal % 1 == 0.0) dVal.toLong().toString() else String.format(Locale.US, "%.2f", dVal)
    } else rawAmount?.toString() ?: "0"

    val dateStr = tx["createdAt"] as? String ?: ""
    // Without an explicit Boolean, a sale counts as incomplete and every other type as complete.
    val isComplete = tx["isComplete"] as? Boolean ?: (type != "sale")

    // Discount and extra charge amounts
    val discountAmount = (tx["discountAmount"] as? Number)?.toDouble() ?: 0.0
    // Discount and charge accept any Number, default to 0.0 and are shown only when positive. They
    // are truncated to whole units by toLong, so 12.9 shows as 12.
    val chargeAmount = (tx["extraChargeAmount"] as? Number)?.toDouble() ?: 0.0

    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        elevation = CardDefaults.cardElevation(0.dp), shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(0.5f))
    ) {
        Row(modifier = Modifier.padding(12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = displayTitle, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(4.dp))
                // The served-by line sits under the date, so it is hidden whenever createdAt is
                // blank or missing, even if servedBy is set.
                if (dateStr.isNotBlank()) {
                    val servedBy = tx["servedBy"]?.toString() ?: ""
                    Column {
                        Text(dateStr, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                        if (servedBy.isNotBlank()) {
                            Text("এন্ট্রি দিয়েছেন: $servedBy", color = MaterialTheme.colorScheme.primary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // Discount & Charge
                if (discountAmount > 0) {
                    Text(text = "ডিসকাউন্ট -৳ ${discountAmount.toLong()}", color = Color(0xFFD32F2F), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 4.dp))
                }
                if (chargeAmount > 0) {
                    Text(text = "চার্জ +৳ ${chargeAmount.toLong()}", color = Color(0xFF388E3C), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 4.dp))
                }
                Text(text = "$prefix #$shortId", color = typecolor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text(text = "৳ $amountStr", color = MaterialTheme.colorScheme.onSurface, fontSize = 16.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(6.dp))
                // The status chip uses the primary container color when complete and the error
                // container color otherwise.
                Surface(shape = RoundedCornerShape(4.dp), color = if (isComplete) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer) {
                    Text(text = if (isComplete) "সম্পন্ন" else "অসম্পন্ন", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), fontSize = 10.sp)
                }
            }
        }
    }
}

@Composable
fun ShimmerTransactionCard() {
    val transition = rememberInfiniteTransition()
    val alpha by transition.animateFloat(
        initialValue = 0.3f, targetValue = 0.7f,
        animationSpec = infiniteRepeatable(animation = tween(1000, easing = LinearEasing), repeatMode = RepeatMode.Reverse)
    )
    // Fixed 80 dp height and no content, so only the pulsing color is visible.
    Card(
        modifier = Modifier.fillMaxWidth().height(80.dp),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = alpha))
    ) {}
}
