/*
 * Builds the payment form that records money moving between a party and an account, for both
 * directions. The two public entry points only pass a title and whether money comes in.
 * PaymentScreen turns that into the customers or suppliers collection and owns every form value as
 * a remembered state holder. The holders are handed down to PaymentOutScreenContent and the
 * pickers, which write back into them. ListenToNumber keeps the party's due and the account's
 * balance live from Firestore. Each picker opens when its Boolean holder is set and closes when it
 * is cleared.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** Pays a supplier from an account; the supplier list and the accounts are picked in sheets here. */
@Composable
fun PaymentOutScreen(partyId: String?, partyName: String?, onBack: () -> Unit, onFilter: () -> Unit, onAccounts: () -> Unit) =
    PaymentScreen("পেমেন্ট আউট", false, partyId, partyName, onBack)

/** Takes a customer's payment into an account. */
@Composable
fun PaymentInScreen(partyId: String?, partyName: String?, onBack: () -> Unit) =
    PaymentScreen("পেমেন্ট ইন", true, partyId, partyName, onBack)

@Composable
private fun PaymentScreen(title: String, paymentIn: Boolean, partyIdArg: String?, partyNameArg: String?, onBack: () -> Unit) {
    // Money in comes from customers and money out goes to suppliers. This choice sets both the
    // picker's list and the document whose due is watched.
    val partyCollection = if (paymentIn) "customers" else "suppliers"
    val paidAmount = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    // The arguments only seed these holders: remember has no keys, so a later change to partyIdArg
    // or partyNameArg is not picked up.
    val partyId = remember { mutableStateOf(partyIdArg ?: "") }
    val partyName = remember { mutableStateOf(partyNameArg ?: "") }
    // Holds today's date as display text in the device locale, and the date dialog writes the same
    // format.
    val selectedDate = remember { mutableStateOf(SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).format(Date())) }
    val selectedAccountId = remember { mutableStateOf("") }
    val selectedAccountName = remember { mutableStateOf("") }
    val showDatePicker = remember { mutableStateOf(false) }
    val showAccountPicker = remember { mutableStateOf(false) }
    val showPartyPicker = remember { mutableStateOf(false) }
    val submitting = remember { mutableStateOf(false) }
    // Both stay 0.0 until their listeners report, and also while no party or account is picked.
    val partyBalance = remember { mutableDoubleStateOf(0.0) }
    val selectedAccountBalance = remember { mutableDoubleStateOf(0.0) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    // Both listeners restart when the picked id changes, so choosing another party or account
    // swaps the watched document.
    ListenToNumber(partyCollection, partyId.value, "due", partyBalance)
    ListenToNumber("accounts", selectedAccountId.value, "balance", selectedAccountBalance)

    Scaffold(topBar = { BackTopBar(title, onBack) }, snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        // No party, no payment: SubmitPayment writes to the party's document.
        PaymentOutScreenContent(
            padding, paidAmount, note, scope, partyId, partyName, selectedDate, onBack,
            !submitting.value && partyId.value.isNotBlank(), showDatePicker, { showPartyPicker.value = true },
            partyBalance, showAccountPicker, selectedAccountName, selectedAccountId, selectedAccountBalance,
            snackbarHostState, submitting, paymentIn
        )
    }

    // The dialog hands back the picked day's local midnight, which is formatted like the default
    // date.
    DatePickDialog(showDatePicker, { selectedDate.value = SimpleDateFormat("dd MMM, yyyy", Locale.getDefault()).format(Date(it)) }) { Text("OK") }
    AccountSheet(showAccountPicker, selectedAccountId, selectedAccountName)
    if (showPartyPicker.value) {
        ModalBottomSheet(onDismissRequest = { showPartyPicker.value = false }) {
            // Kept inside the sheet, so the list starts empty and is read again each time the
            // sheet opens.
            val parties = remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
            LaunchedEffect(partyCollection) {
                // A one-time get, not a listener: the list does not follow later changes while the
                // sheet is open, and a failed read leaves it empty.
                FirebaseUtils.getShopCollection(partyCollection).get().addOnSuccessListener { snap ->
                    parties.value = snap.documents.map { doc -> doc.data.orEmpty() + ("id" to doc.id) }
                }
            }
            LazyColumn {
                // Each row's handler fills the party holders and clears showPartyPicker, which
                // removes this sheet.
                items(parties.value.size) { PartyPickerItemContent(parties.value, partyName, partyId, partyBalance, showPartyPicker)(this, it) }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackTopBar(title: String, onBack: () -> Unit) = TopAppBar(
    title = { Text(title) },
    navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") } }
)

/** Keeps [target] at the number in [field] of the shop's document [collection]/[id] while shown. */
@Composable
internal fun ListenToNumber(collection: String, id: String, field: String, target: MutableDoubleState) =
    DisposableEffect(collection, id) {
        // A blank id registers nothing and leaves target at its last value. Otherwise a null
        // snapshot or a missing field sets target to 0.0, and the registration becomes the
        // effect's dispose result through PaymentOutScreenOnDispose.
        if (id.isBlank()) onDispose {} else PaymentOutScreenOnDispose(
            FirebaseUtils.getShopCollection(collection).document(id)
                .addSnapshotListener { snap, _ -> target.doubleValue = snap?.getDouble(field) ?: 0.0 }
        )
    }

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun DatePickDialog(showDatePicker: MutableState<Boolean>, onPick: (Long) -> Unit, confirmLabel: @Composable RowScope.() -> Unit) {
    // Leaving composition also drops the picker state, so each opening starts with a fresh picker.
    if (!showDatePicker.value) return
    val datePickerState = rememberDatePickerState()
    // Confirming with no day chosen only closes the dialog. A picked day comes as its UTC
    // midnight, and localDayStart shifts it by the zone offset. At UTC+6 it subtracts 21,600,000
    // ms, giving 00:00 local time on that day.
    DatePickerDialog(
        onDismissRequest = { showDatePicker.value = false },
        confirmButton = {
            TextButton(onClick = { datePickerState.selectedDateMillis?.let { onPick(localDayStart(it)) }; showDatePicker.value = false }, content = confirmLabel)
        }
    ) { DatePicker(state = datePickerState) }
}

/** A date picker gives the picked day as its UTC midnight; this is the same day's local midnight. */
internal fun localDayStart(utcMidnight: Long): Long = utcMidnight - TimeZone.getDefault().getOffset(utcMidnight)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AccountSheet(showAccountPicker: MutableState<Boolean>, selectedAccountId: MutableState<String>, selectedAccountName: MutableState<String>) {
    // AccountPickerSheetContent gets the open flag and the same id and name holders that the
    // account row reads.
    if (showAccountPicker.value) {
        ModalBottomSheet(onDismissRequest = { showAccountPicker.value = false }) {
            AccountPickerSheetContent(selectedAccountId, selectedAccountName, showAccountPicker)
        }
    }
}

/**
 * Tapping only opens the date dialog; the text shown is whatever selectedDate holds.
 */
@Composable
fun PaymentOutScreenDateContent(showDatePicker: MutableState<Boolean>, selectedDate: MutableState<String>) = ListItem(
    headlineContent = { Text(selectedDate.value) },
    modifier = Modifier.clickable { showDatePicker.value = true },
    leadingContent = { Icon(Icons.Default.DateRange, contentDescription = null) }
)

/**
 * Until a party is picked, the headline shows a Bengali prompt and there is no due line. After
 * that, the due comes from partyBalance, which ListenToNumber keeps live.
 */
@Composable
fun PaymentOutScreenPartyContent(
    onNavigateToPartyPicker: () -> Unit,
    partyName: MutableState<String>,
    partyId: MutableState<String>,
    partyBalance: MutableDoubleState
) = ListItem(
    headlineContent = PartyNameSlot(partyName.value.ifBlank { "সিলেক্ট করুন" }),
    modifier = Modifier.clickable(onClick = onNavigateToPartyPicker),
    supportingContent = if (partyId.value.isBlank()) null else PartyBalanceSlot(partyBalance.doubleValue),
    leadingContent = { Icon(Icons.Default.Person, contentDescription = null) }
)

/**
 * The account row follows the same pattern: a prompt while no name is set, and the balance line
 * only once an account id is set.
 */
@Composable
fun PaymentOutScreenAccountContent(
    showAccountPicker: MutableState<Boolean>,
    selectedAccountName: MutableState<String>,
    selectedAccountId: MutableState<String>,
    selectedAccountBalance: MutableDoubleState
) = ListItem(
    headlineContent = { Text(selectedAccountName.value.ifBlank { "পেমেন্ট অ্যাকাউন্ট" }) },
    modifier = Modifier.clickable { showAccountPicker.value = true },
    supportingContent = if (selectedAccountId.value.isBlank()) null else {
        { Text("ব্যালেন্স: ৳${AppUtils.formatPrice(selectedAccountBalance.doubleValue)}") }
    },
    leadingContent = { Icon(Icons.Default.AccountBalanceWallet, contentDescription = null) }
)
