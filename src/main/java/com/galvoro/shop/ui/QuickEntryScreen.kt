/*
 * Provides a quick-entry screen for recording a transaction. The user picks a tab, optionally a
 * customer or supplier and a product, types an amount on a calculator keypad, and submits. All
 * screen state lives in Compose state holders inside QuickEntryScreen. Keypad presses go through
 * onKeyClick, which rewrites the amount string and, on "=", passes expressions containing spaces
 * to evaluate. Two Firebase snapshot listeners feed the screen: one loads products for
 * amount-based suggestions, and the other loads parties while the picker sheet is open. Submission
 * launches quickEntrySubmit with the state holders themselves, and isSubmitting keeps the button
 * disabled in the meantime.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Hosts the whole entry flow and calls onNavigateBack only from the top bar's back icon. Tab,
 * amount, product and party choices are saved across recreation; the submitting flag and the sheet
 * visibility are not.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuickEntryScreen(onNavigateBack: () -> Unit) {
    // Shared by the submit launch and by evaluate, which launches snackbars on it, so that work is
    // cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Holds either a plain number or an expression whose operators are surrounded by single
    // spaces, such as "12 + 3". onKeyClick and evaluate both rely on that spacing to split
    // operands.
    val amountTextState = rememberSaveable { mutableStateOf("0") }
    var amountText by amountTextState
    // The selected tab is stored as its label string. Each branch below compares against these
    // literals, so changing a label means changing every comparison that uses it.
    val tabs = listOf("বিক্রি", "\u0995\u09cd\u09b0\u09af\u09bc", "পেমেন্ট ইন", "পেমেন্ট আউট", "খরচ", "অন্যান্য")
    // Starts on the first tab. Because it is saveable, a recreation returns to the tab that was
    // open.
    val selectedTabState = rememberSaveable { mutableStateOf("বিক্রি") }
    var selectedTab by selectedTabState
    // Kept with remember rather than rememberSaveable, so after a recreation it starts as false
    // again.
    val isSubmittingState = remember { mutableStateOf(false) }
    var isSubmitting by isSubmittingState

    // Product Selection State
    val allProducts = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // A null id means no product is chosen, and the product area then shows suggestions. A
    // non-null id shows the selected-product strip instead.
    val selectedProductId = rememberSaveable { mutableStateOf<String?>(null) }
    val selectedProductName = rememberSaveable { mutableStateOf<String?>(null) }
    // Filled only when a suggestion is tapped. Cancelling the product, AC and the tab reset clear
    // only the id and name, so these keep the last picked prices.
    val selectedProductBuyPrice = rememberSaveable { mutableDoubleStateOf(0.0) }
    val selectedProductSellPrice = rememberSaveable { mutableDoubleStateOf(0.0) }

    // Ledger/Party State
    val selectedPartyId = rememberSaveable { mutableStateOf("") }
    // A blank name and id mean a cash entry with no party. The card then shows "নগদ" followed by
    // the tab label.
    val selectedPartyName = rememberSaveable { mutableStateOf("") }
    // Offered only when a party is chosen on the "বিক্রি" tab or the second tab. It is reset to
    // false on every tab change.
    val isCredit = rememberSaveable { mutableStateOf(false) }
    // Not saveable, so the picker sheet is closed after a recreation.
    var showPartyPickerSheet by remember { mutableStateOf(false) }

    // Load all products on start
    DisposableEffect(Unit) {
        // The Unit key keeps one listener for the screen's whole time in composition. onDispose
        // removes the registration when the screen leaves.
        val listener = FirebaseUtils.getShopCollection("products")
            .addSnapshotListener { snapshot, e ->
                if (e == null && snapshot != null) {
                    // Each product becomes its document fields plus an "id" entry; a document with
                    // null data becomes an empty map. When the callback carries an error or a null
                    // snapshot, the previous list is kept.
                    allProducts.value = snapshot.documents.map { it.data?.plus("id" to it.id) ?: emptyMap() }
                }
            }
        onDispose { listener.remove() }
    }

    // Reset specifics when switching tabs. The tab they were last reset for is saved too, so a
    // recreation, which runs the effect again on the same tab, keeps the saved entry.
    val resetForTab = rememberSaveable { mutableStateOf(selectedTab) }
    // Keyed by the tab, so it runs on first composition and after every tab change.
    LaunchedEffect(selectedTab) {
        // On first composition, and after a recreation on the same tab, the saved marker already
        // equals the tab, so nothing is cleared.
        if (resetForTab.value == selectedTab) return@LaunchedEffect
        resetForTab.value = selectedTab
        // Clears party, credit choice, amount, submitting flag and product id and name. Stored buy
        // and sell prices are left unchanged.
        selectedPartyId.value = ""
        selectedPartyName.value = ""
        isCredit.value = false
        amountText = "0"
        isSubmitting = false
        selectedProductId.value = null
        selectedProductName.value = null
    }

    // Only the first four tabs show the party card and allow the picker sheet; "খরচ" and
    // "অন্যান্য" show neither.
    val showParty = selectedTab in listOf("বিক্রি", "\u0995\u09cd\u09b0\u09af\u09bc", "পেমেন্ট ইন", "পেমেন্ট আউট")
    // False only for the second tab and "পেমেন্ট আউট", which read from "suppliers". Every other
    // tab reads from "customers".
    val isSale = selectedTab !in listOf("\u0995\u09cd\u09b0\u09af\u09bc", "পেমেন্ট আউট")
    val partyCollection = if (isSale) "customers" else "suppliers"
    val partyLabel = if (isSale) "গ্রাহক" else "\u09b8\u09be\u09aa\u09cd\u09b2\u09be\u09af\u09bc\u09be\u09b0"
    // For example, a blank name on the "বিক্রি" tab displays "নগদ বিক্রি".
    val displayPartyName = selectedPartyName.value.ifBlank { "নগদ $selectedTab" }
    val themeColor = Color(0xFF38B273)
    // Read here because onKeyClick is not composable and cannot read a CompositionLocal itself.
    val haptic = LocalHapticFeedback.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("দ্রুত এন্ট্রি", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
                actions = {
                    IconButton(onClick = {}) {
                        Icon(Icons.Default.CalendarToday, contentDescription = "Calendar")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues)) {
            // Tabs
            val scrollState = rememberScrollState()
            // Scrolls horizontally because six chips can be wider than the screen.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(scrollState)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                tabs.forEach { tab ->
                    val isSelected = selectedTab == tab
                    // Tapping sets selectedTab, which triggers the reset effect above and changes
                    // which sections are shown.
                    Surface(
                        modifier = Modifier.clickable { selectedTab = tab },
                        shape = RoundedCornerShape(20.dp),
                        color = if (isSelected) themeColor else MaterialTheme.colorScheme.surfaceVariant
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            if (isSelected) {
                                Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White)
                                Spacer(modifier = Modifier.width(4.dp))
                            }
                            Text(tab, color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium)
                        }
                    }
                }
            }

            // Party Selector Card
            if (showParty) {
                // Opens the picker sheet. The card takes a tinted fill and border once a party
                // name is set, and plain surface colours otherwise.
                Surface(
                    modifier = Modifier
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .fillMaxWidth()
                        .clickable { showPartyPickerSheet = true },
                    shape = RoundedCornerShape(12.dp),
                    color = if (selectedPartyName.value.isBlank()) MaterialTheme.colorScheme.surface else themeColor.copy(alpha = 0.06f),
                    border = BorderStroke(1.dp, if (selectedPartyName.value.isBlank()) MaterialTheme.colorScheme.outlineVariant else themeColor.copy(alpha = 0.5f))
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(themeColor.copy(alpha = 0.1f)),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "ID",
                                color = themeColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        Spacer(modifier = Modifier.width(10.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(partyLabel, fontSize = 10.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text(displayPartyName, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                        }
                        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = themeColor, modifier = Modifier.size(16.dp))
                    }
                }
            }

            // Radio Buttons
            if (selectedPartyId.value.isNotBlank() && selectedTab in listOf("বিক্রি", "\u0995\u09cd\u09b0\u09af\u09bc")) {
                // Shown only when a party id is set and the tab is "বিক্রি" or the second tab.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    Row(
                        modifier = Modifier.clickable { isCredit.value = false }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The row's click and the radio's own onClick write the same value, so
                        // tapping either the label or the button works.
                        RadioButton(selected = !isCredit.value, onClick = { isCredit.value = false }, colors = RadioButtonDefaults.colors(selectedColor = themeColor))
                        Text("নগদ", fontSize = 14.sp)
                    }
                    Row(
                        modifier = Modifier.clickable { isCredit.value = true }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        RadioButton(selected = isCredit.value, onClick = { isCredit.value = true }, colors = RadioButtonDefaults.colors(selectedColor = themeColor))
                        Text("বাকি", fontSize = 14.sp)
                    }
                }
            }

            // Amount Display
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                // Scroll state for the amount, which is a single line, so long expressions scroll
                // instead of wrapping.
                val amountScrollState = rememberScrollState()
                // Re-runs on each amount change. The 100 ms wait gives layout time to measure the
                // new text, so maxValue covers it before the scroll moves to the end and shows the
                // latest digits.
                LaunchedEffect(amountText) {
                    delay(100)
                    if (amountScrollState.maxValue > 0) {
                        amountScrollState.animateScrollTo(amountScrollState.maxValue)
                    }
                }

                // The font drops from 60sp to 36sp once the text passes 10 characters. For
                // example, "12345 + 678" has 11 characters and uses the smaller size.
                Text(
                    text = amountText,
                    modifier = Modifier.horizontalScroll(amountScrollState),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = if (amountText.length > 10) 36.sp else 60.sp,
                    fontWeight = FontWeight.Light,
                    textAlign = TextAlign.End,
                    lineHeight = if (amountText.length > 10) 44.sp else 72.sp,
                    maxLines = 1
                )
            }

            // Product Selection (Suggestions) - Only for Sales/Purchase
            if (selectedTab == "বিক্রি" || selectedTab == "\u0995\u09cd\u09b0\u09af\u09bc") {
                // A selected product replaces the suggestion row with a strip naming it. Tapping
                // the strip clears the product.
                if (selectedProductId.value != null) {
                    // Mini selected product display
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 4.dp)
                            .clickable {
                                // Clears only the id and name; the stored prices stay as they
                                // were.
                                selectedProductId.value = null
                                selectedProductName.value = null
                            },
                        shape = RoundedCornerShape(8.dp),
                        color = themeColor.copy(alpha = 0.15f)
                    ) {
                        Row(
                            modifier = Modifier.padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                "পণ্য: ${selectedProductName.value}",
                                fontSize = 12.sp,
                                color = themeColor,
                                fontWeight = FontWeight.Bold,
                                modifier = Modifier.weight(1f)
                            )
                            Text("বাতিল", fontSize = 10.sp, color = Color.Red)
                        }
                    }
                } else {
                    // Show suggestions only if we have a numeric value
                    // Suggestions appear only for a single positive number. Any expression
                    // containing spaces fails to parse and hides them.
                    val numVal = amountText.toDoubleOrNull()
                    // A zero or negative amount shows no suggestions.
                    if (numVal != null && numVal > 0) {
                        // Keeps products whose price divides the amount exactly. On "বিক্রি" the
                        // sell price is used, and on the second tab the buy price. For example, an
                        // amount of 450 with a sell price of 150 gives 450 % 150 = 0.0, so the
                        // product is shown; an amount of 400 leaves 100 and hides it.
                        val suggestions = allProducts.value.filter { p ->
                            val bp = AppUtils.toNumber(p["buyPrice"] ?: p["buyprice"])
                            // Both camel-case and lower-case price keys are read, with the
                            // camel-case key taking precedence. AppUtils.toNumber turns the raw
                            // field into a Double.
                            val sp = AppUtils.toNumber(p["sellPrice"] ?: p["sellprice"])
                            if (selectedTab == "বিক্রি") sp > 0 && numVal % sp == 0.0
                            else bp > 0 && numVal % bp == 0.0
                        }

                        // When no product matches, the whole row, icon included, is omitted.
                        if (suggestions.isNotEmpty()) {
                            LazyRow(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // The icon is the row's first item, ahead of the product chips.
                                item {
                                    Icon(Icons.Default.AutoAwesome, contentDescription = "Suggestions", tint = Color(0xFF26A69A), modifier = Modifier.padding(top = 4.dp))
                                }
                                // Tapping a chip stores the product's id, name and both prices.
                                // The non-null id then switches this area to the selected-product
                                // strip.
                                items(suggestions.size) { index ->
                                    val p = suggestions[index]
                                    Surface(
                                        onClick = {
                                            selectedProductId.value = p["id"] as? String
                                            selectedProductName.value = p["name"] as? String
                                            selectedProductBuyPrice.doubleValue = AppUtils.toNumber(p["buyPrice"] ?: p["buyprice"])
                                            selectedProductSellPrice.doubleValue = AppUtils.toNumber(p["sellPrice"] ?: p["sellprice"])
                                        },
                                        shape = RoundedCornerShape(16.dp),
                                        color = themeColor.copy(alpha = 0.1f),
                                        border = BorderStroke(1.dp, themeColor.copy(alpha = 0.3f))
                                    ) {
                                        Row(
                                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                            verticalAlignment = Alignment.CenterVertically
                                        ) {
                                            Icon(Icons.Default.AddCircle, contentDescription = null, modifier = Modifier.size(12.dp), tint = themeColor)
                                            Spacer(modifier = Modifier.width(4.dp))
                                            // A product with no string name shows an empty label.
                                            Text(p["name"] as? String ?: "", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = themeColor)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Submit Button
            Button(
                onClick = {
                    if (!isSubmitting) {
                        // The flag is checked before launching, and the button is also disabled
                        // while it is true. Outside the tab reset, it changes only through the
                        // holder passed to quickEntrySubmit.
                        coroutineScope.launch {
                            // State holders are passed instead of their values, so quickEntrySubmit
                            // reads the values current when it runs and can write to them.
                            quickEntrySubmit(
                                snackbarHostState,
                                amountTextState,
                                coroutineScope,
                                selectedTabState,
                                selectedProductId,
                                isSubmittingState,
                                selectedProductBuyPrice,
                                selectedProductSellPrice,
                                selectedProductName,
                                selectedPartyId,
                                isCredit,
                                selectedPartyName
                            )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
                    .height(52.dp),
                enabled = !isSubmitting,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(containerColor = themeColor)
            ) {
                // The spinner replaces the label while isSubmitting is true. The button is also
                // disabled then, so repeated taps do not launch a second submit.
                if (isSubmitting) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    // Each tab gets its own label, and the remaining tabs share one generic label.
                    Text(
                        text = when(selectedTab) {
                            "খরচ" -> "খরচ রেকর্ড করুন"
                            "বিক্রি" -> "বিক্রি সেভ করুন"
                            "\u0995\u09cd\u09b0\u09af\u09bc" -> "\u0995\u09cd\u09b0\u09af\u09bc সেভ করুন"
                            else -> "লেনদেন সেভ করুন"
                        },
                        fontWeight = FontWeight.Bold,
                        fontSize = 16.sp
                    )
                }
            }

            // Custom Keypad
            val buttons = listOf(
                listOf("AC", "%", "÷", "⌫"),
                listOf("7", "8", "9", "×"),
                listOf("4", "5", "6", "-"),
                listOf("1", "2", "3", "+"),
                listOf("0", ".", "=")
            )

            // The keypad calls onKeyClick with the label of the tapped key. The surrounding rows
            // decide only layout.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Four keys fill each of the first four rows. The last row has three keys, and "0"
                // takes weight 2, so 2 + 1 + 1 = 4 units match the width of the rows above.
                buttons.forEach { row ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Each press passes the amount as read at that recomposition, together
                        // with a setter. onKeyClick computes the new string from that snapshot and
                        // writes it back once.
                        row.forEach { label ->
                            CalcKey(
                                label = label,
                                modifier = Modifier.weight(if (label == "0") 2f else 1f),
                                isEqual = label == "=",
                                selectedColor = themeColor,
                                onClick = {
                                    onKeyClick(
                                        haptic = haptic,
                                        amountText = amountText,
                                        onAmountChange = { amountText = it },
                                        selectedProductId = selectedProductId,
                                        selectedProductName = selectedProductName,
                                        coroutineScope = coroutineScope,
                                        snackbarHostState = snackbarHostState,
                                        label = label
                                    )
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    // Party Picker Modal
    if (showPartyPickerSheet && showParty) {
        // Needs both the flag and a party tab, so switching to "খরচ" hides an open sheet without
        // clearing the flag.
        ModalBottomSheet(
            onDismissRequest = { showPartyPickerSheet = false },
            containerColor = MaterialTheme.colorScheme.surface
        ) {
            // These holders are created inside the sheet content, so they start empty and loading
            // each time the sheet is opened.
            val parties = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
            val isLoadingParties = remember { mutableStateOf(true) }
            val partySearchText = remember { mutableStateOf("") }

            // Keyed by the collection name, so switching between a customer tab and a supplier tab
            // while the sheet is open re-subscribes to the other collection.
            DisposableEffect(partyCollection) {
                val listener = FirebaseUtils.getShopCollection(partyCollection)
                    .addSnapshotListener { snapshot, e ->
                        if (e == null && snapshot != null) {
                            // Each party becomes its fields plus an "id" entry, the same way
                            // products are loaded.
                            parties.value = snapshot.documents.map { it.data?.plus("id" to it.id) ?: emptyMap() }
                        }
                        // Cleared on every callback, including errors, so a failed load shows the
                        // empty-result message rather than a spinner that never stops.
                        isLoadingParties.value = false
                    }
                onDispose { listener.remove() }
            }

            // A blank search shows every party. Otherwise a party matches when its name contains
            // the text, ignoring case, or its phone contains the text exactly as typed.
            val filtered = if (partySearchText.value.isBlank()) parties.value else parties.value.filter {
                val n = it["name"] as? String ?: ""
                val p = it["phone"] as? String ?: ""
                n.contains(partySearchText.value, ignoreCase = true) || p.contains(partySearchText.value)
            }

            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                Text("$partyLabel নির্বাচন করুন", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
                OutlinedTextField(
                    value = partySearchText.value,
                    onValueChange = { partySearchText.value = it },
                    modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                    placeholder = { Text("নাম বা ফোন নম্বর...") },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = Color.Gray) },
                    trailingIcon = {
                        if (partySearchText.value.isNotEmpty()) {
                            IconButton(onClick = { partySearchText.value = "" }) {
                                Icon(Icons.Default.Close, contentDescription = null)
                            }
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                // The spinner shows only until the first listener callback arrives.
                if (isLoadingParties.value) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                } else {
                    LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                        // The cash row appears only while the search is blank. Choosing it clears
                        // the party so the entry is recorded as cash.
                        if (partySearchText.value.isBlank()) {
                            item {
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable {
                                            selectedPartyName.value = ""
                                            selectedPartyId.value = ""
                                            showPartyPickerSheet = false
                                        }
                                        .padding(vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Highlighted when no party id is set, marking cash as the
                                    // current choice.
                                    Box(modifier = Modifier.size(32.dp).clip(CircleShape).background(if (selectedPartyId.value.isEmpty()) themeColor.copy(alpha = 0.2f) else Color.Gray.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                                        Icon(Icons.Default.PersonSearch, contentDescription = null, modifier = Modifier.size(15.dp), tint = if (selectedPartyId.value.isEmpty()) themeColor else Color.Gray)
                                    }
                                    Spacer(modifier = Modifier.width(10.dp))
                                    Text("নগদ $selectedTab", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }

                        // Tapping a row stores its name and id and closes the sheet. A document
                        // without a string id stores an empty id, which the rest of the screen
                        // reads as no party.
                        items(filtered.size) { index ->
                            val item = filtered[index]
                            val pName = item["name"] as? String ?: ""
                            val pId = item["id"] as? String ?: ""
                            val isSel = selectedPartyId.value == pId
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable {
                                        selectedPartyName.value = pName
                                        selectedPartyId.value = pId
                                        showPartyPickerSheet = false
                                    }
                                    .padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Box(modifier = Modifier.size(32.dp).clip(CircleShape).background(if (isSel) Color(0xFF26A69A).copy(alpha = 0.2f) else Color.Gray.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                                    // Shows the first character of the name in upper case, or
                                    // nothing when the name is empty.
                                    Text(pName.take(1).uppercase(), color = if (isSel) Color(0xFF26A69A) else Color.Gray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                }
                                Spacer(modifier = Modifier.width(10.dp))
                                Text(pName, fontSize = 14.sp, fontWeight = if (isSel) FontWeight.Bold else FontWeight.Normal)
                            }
                        }

                        // Shown when the search matches nothing or the collection is empty. With a
                        // blank search the cash row still appears above it.
                        if (filtered.isEmpty()) {
                            item {
                                Text("কোনো $partyLabel পাওয়া যায়নি।", fontSize = 12.sp, color = Color.Gray, modifier = Modifier.fillMaxWidth().padding(24.dp), textAlign = TextAlign.Center)
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(32.dp))
                }
            }
        }
    }
}

/**
 * Applies one keypad press to a snapshot of the amount and reports the result once through
 * onAmountChange. It enforces the spacing rule that evaluate depends on: operators are always
 * written with a space on each side.
 */
private fun onKeyClick(
    haptic: HapticFeedback,
    amountText: String,
    onAmountChange: (String) -> Unit,
    selectedProductId: MutableState<String?>,
    selectedProductName: MutableState<String?>,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    label: String
) {
    // Every key, including ones that end up changing nothing, gives haptic feedback.
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    var newAmount = amountText

    // AC resets the amount to "0" and also drops the chosen product, because suggestions are tied
    // to the amount.
    when (label) {
        "AC" -> {
            newAmount = "0"
            selectedProductId.value = null
            selectedProductName.value = null
        }
        "⌫" -> {
            // Delete full operator segment if it just added one (ending with space)
            if (newAmount.length >= 3 && newAmount.last() == ' ') {
                 val opCheck = newAmount.dropLast(3).trimEnd()
                 newAmount = if (opCheck.isEmpty()) "0" else opCheck
            } else if (newAmount.length > 1) {
                // Otherwise one character is removed, and a single remaining character becomes "0"
                // instead of an empty string.
                newAmount = newAmount.dropLast(1)
            } else {
                newAmount = "0"
            }
            // Returning to "0" drops the chosen product, the same way AC does.
            if (newAmount == "0") {
                selectedProductId.value = null
                selectedProductName.value = null
            }
        }
        "." -> {
            // Only the number after the last space is checked, so each operand can hold at most
            // one dot: "1.5 + 2" accepts a dot but "1.5" does not, and "12 + " gets "0.".
            val lastSegment = newAmount.substringAfterLast(' ')
            // An empty last segment means the text ends with an operator and its space, so a
            // leading zero is added before the dot.
            if (!lastSegment.contains('.')) {
                if (lastSegment.isEmpty()) newAmount += "0."
                else newAmount += "."
            }
        }
        "=" -> {
            // Plain numbers are left as they are; only text containing a space, and so an
            // operator, is evaluated.
            if (newAmount.contains(' ')) {
                newAmount = evaluate(coroutineScope, snackbarHostState, newAmount)
            }
            // Strip a trailing dot
            if (newAmount.endsWith('.')) newAmount = newAmount.dropLast(1)
        }
        "+", "-", "×", "÷", "%" -> {
            // Trailing spaces are trimmed so the last real character can be checked for an
            // operator.
            val trimmed = newAmount.trimEnd()
            val ops = setOf('÷', '×', '+', '-', '%')
            
            // On a bare "0", only "-" is accepted, which makes a negative entry possible. For
            // example, "0" followed by "-" and "5" gives "0 - 5", which evaluates to -5.
            if (trimmed.isNotEmpty() && (trimmed != "0" || label == "-")) {
                // A second operator in a row replaces the first. For example, "12 + " followed by
                // "-" becomes "12 - ".
                if (ops.contains(trimmed.last())) {
                    newAmount = trimmed.dropLast(1) + label + " "
                } else {
                    newAmount = "$trimmed $label "
                }
            }
        }
        else -> {
            // Typing a digit over a bare "0" replaces it, and typing "0" again leaves it
            // unchanged.
            if (newAmount == "0") {
                if (label != "0") newAmount = label
            } else {
                val trimmed = newAmount.trimEnd()
                // Takes the last operand. The fallback to the whole string covers text that
                // contains no space.
                val lastNum = trimmed.substringAfterLast(' ', trimmed)
                // Stops leading zeros inside an operand. For example, "3 + 0" followed by "7"
                // becomes "3 + 7", not "3 + 07".
                if (lastNum == "0") {
                    if (label != "0") newAmount = trimmed.dropLast(1) + label
                } else {
                    newAmount += label
                }
            }
        }
    }
    onAmountChange(newAmount)
}

/**
 * Draws one keypad key. The "=" key takes the theme colour, white text and a small shadow, and "⌫"
 * is drawn as a backspace icon instead of text.
 */
@Composable
fun CalcKey(label: String, modifier: Modifier, isEqual: Boolean, selectedColor: Color, onClick: () -> Unit) {
    val backgroundColor = if (isEqual) selectedColor else MaterialTheme.colorScheme.surface
    val contentColor = if (isEqual) Color.White else MaterialTheme.colorScheme.onSurface

    Surface(
        modifier = modifier
            .height(58.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = backgroundColor,
        shadowElevation = if (isEqual) 2.dp else 0.dp
    ) {
        Box(contentAlignment = Alignment.Center) {
            if (label == "⌫") {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.Backspace,
                    contentDescription = "Backspace",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )
            } else {
                Text(text = label, color = contentColor, fontSize = 22.sp, fontWeight = FontWeight.Normal)
            }
        }
    }
}

/**
 * Evaluates a space-separated expression in two passes. The first pass folds "×", "÷" and "%", and
 * the second applies "+" and "-" from left to right. For example, "12 + 3 × 4" folds to [12, +,
 * 12.0] and gives "24". A whole-number result is returned without decimals; any other result is
 * returned with two decimals. Any exception returns "0".
 */
internal fun evaluate(coroutineScope: CoroutineScope, snackbarHostState: SnackbarHostState, input: String): String {
    return try {
        // Splitting on single spaces and dropping blanks gives operands at even indices and
        // operators at odd ones. A trailing operator leaves an odd-length list, such as "5 + "
        // giving [5, +].
        val tokens = input.trim().split(" ").filter { it.isNotBlank() }.toMutableList()
        if (tokens.isEmpty()) return "0"
        
        // Operators sit at odd indices, so the scan starts at 1.
        var i = 1
        while (i < tokens.size) {
            val op = tokens[i]
            // An operator without a right operand, as in [5, ×], is skipped rather than folded.
            if (op in listOf("×", "÷", "%") && i + 1 < tokens.size) {
                // An operand that does not parse counts as 0.0.
                val prev = tokens[i - 1].toDoubleOrNull() ?: 0.0
                val next = tokens[i + 1].toDoubleOrNull() ?: 0.0
                val res = when (op) {
                    "×" -> prev * next
                    "÷" -> if (next != 0.0) prev / next else {
                        // Dividing by zero shows a snackbar and keeps the left operand. For
                        // example, "8 ÷ 0" gives "8".
                        coroutineScope.launch {
                            snackbarHostState.showSnackbar("\u09ad\u09c1\u09b2: \u09e6 \u09a6\u09bf\u09df\u09c7 \u09ad\u09be\u0997 \u0995\u09b0\u09be \u09b8\u09ae\u09cd\u09ad\u09ac \u09a8\u09df")
                        }
                        prev
                    }
                    "%" -> prev * (next / 100.0)
                    else -> prev
                }
                // The operand, operator and operand are replaced by the result, and the index
                // stays where it is. This lets chains fold from left to right: "2 × 3 × 4" becomes
                // [6.0, ×, 4] and then [24.0].
                tokens[i - 1] = res.toString()
                tokens.removeAt(i)
                tokens.removeAt(i)
            } else {
                // Moves past a "+" or "-" to the next operator, which is left for the second pass.
                i += 2
            }
        }

        // Starts from the first operand and applies each following operator and operand pair. A
        // trailing operator without an operand is ignored, so "5 + " gives "5".
        var result = tokens[0].toDoubleOrNull() ?: 0.0
        var j = 1
        while (j + 1 < tokens.size) {
            val op = tokens[j]
            val next = tokens[j + 1].toDoubleOrNull() ?: 0.0
            // Any operator other than "+" or "-" left here is skipped, and its operand is dropped.
            when (op) {
                "+" -> result += next
                "-" -> result -= next
            }
            j += 2
        }

        if (result % 1.0 == 0.0) result.toLong().toString() else String.format(Locale.ENGLISH, "%.2f", result)
    } catch (e: Exception) { "0" }
}
