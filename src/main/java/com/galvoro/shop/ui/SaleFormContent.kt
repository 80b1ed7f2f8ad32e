/*
 * Holds a sale's editable state in a ViewModel and draws the form and cart rows that edit it.
 * SaleFormState keeps each field as Compose state, mostly as raw strings, and computes subtotal,
 * total and due whenever they are read, so the form and the save see the same numbers.
 * SaleFormContent and SaleCartRows read and write that state directly through `with(form)`. The
 * customer sheet, account pickers and image pickers all feed the same state. The paid amount
 * follows the total until the user types in it, and a picked image starts uploading at once on the
 * IO dispatcher.
 */
package com.galvoro.shop.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PersonSearch
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The states of a sale (cart, customer, payment and EMI), shared by ConfirmSaleScreen and
 * SalesInvoiceScreen, and the totals they give. A ViewModel, so that ConfirmSaleScreen keeps it
 * while the party-add screen is opened over it.
 */
class SaleFormState(cart: List<QuickPosCartItem>, customerName: String) : ViewModel() {
    /**
     * Changes always replace the whole list instead of mutating it, so the state sees every
     * change.
     */
    val cartItems = mutableStateOf(cart)
    val submitting = mutableStateOf(false)
    /**
     * A blank id means no saved customer is picked; clearing it is how typing a name drops a
     * picked customer.
     */
    val partyId = mutableStateOf("")
    /**
     * Seeded from the name passed to the ViewModel.
     */
    val partyName = mutableStateOf(customerName)
    val partyPhone = mutableStateOf("")
    val emiCustomerName = mutableStateOf("")
    val emiCustomerPhone = mutableStateOf("")
    val emiCustomerAddress = mutableStateOf("")
    val emiCustomerImageUrl = mutableStateOf("")
    /**
     * The picked file is kept even after upload, so the save still has it if the upload fails.
     */
    val emiCustomerLocalImageUri = mutableStateOf<Uri?>(null)
    /**
     * Set true by the picker before the upload starts; the upload routine gets this state to
     * reset.
     */
    val emiCustomerImageUploading = mutableStateOf(false)
    val emiGuarantorName = mutableStateOf("")
    val emiGuarantorPhone = mutableStateOf("")
    val emiGuarantorAddress = mutableStateOf("")
    val emiGuarantorImageUrl = mutableStateOf("")
    val emiGuarantorLocalImageUri = mutableStateOf<Uri?>(null)
    val emiGuarantorImageUploading = mutableStateOf(false)
    /**
     * Only shown and read in EMI mode; kept as text like every numeric field.
     */
    val emiMonths = mutableStateOf("")
    /**
     * Either "Cash" or "EMI"; these exact strings are compared in isNewEmiCustomer, the chips and
     * the EMI field visibility.
     */
    val paymentMode = mutableStateOf("Cash")
    /**
     * Subtracted from the due amount alongside the cash paid.
     */
    val mobileBankAmount = mutableStateOf("")
    val mobileBankTxId = mutableStateOf("")
    /**
     * Text parsed with AppUtils.toNumber; it tracks the total until the user edits it.
     */
    val paidAmount = mutableStateOf("")
    val selectedCashAccountId = mutableStateOf("")
    val selectedBankAccountId = mutableStateOf("")
    /**
     * Counts only when the cart is empty; otherwise totalAmount ignores it.
     */
    val totalAmountInput = mutableStateOf("")
    val discountPercentInput = mutableStateOf("")
    val discountAmount = mutableStateOf("")
    val taxAmount = mutableStateOf("")
    val extraChargeAmount = mutableStateOf("")
    val extraChargeName = mutableStateOf("")
    val showLossConfirmation = mutableStateOf(false)
    /**
     * Stamped with the time in milliseconds when the ViewModel is created, so it stays the same
     * for the whole form.
     */
    val invoiceNo = mutableStateOf("INV-" + System.currentTimeMillis())
    val note = mutableStateOf("")
    /**
     * Keyed by product id; a product with no entry has no stock limit on increases.
     */
    val productStockMap = mutableStateOf<Map<String, Double>>(emptyMap())
    val partyTransactions = mutableStateOf<List<Map<String, Any>>>(emptyList())

    /**
     * Sums price × qty over the cart, e.g. 2 × 150 + 1 × 700 = 1000.
     */
    val cartSubtotal: Double get() = cartItems.value.sumOf { it.price * it.qty }
    // With an empty cart the typed total is the bill; discounts come off the cart subtotal.
    val totalAmount: Double get() = if (cartItems.value.isEmpty()) AppUtils.toNumber(totalAmountInput.value)
    else cartSubtotal - cartSubtotal * AppUtils.toNumber(discountPercentInput.value) / 100 -
        AppUtils.toNumber(discountAmount.value) + AppUtils.toNumber(taxAmount.value) + AppUtils.toNumber(extraChargeAmount.value)
    /**
     * With subtotal 1000, 10% discount, 50 off, 20 tax and no charge, the total is 1000 − 100 − 50
     * + 20 = 870. Paying 500 cash and 200 by mobile bank leaves 170 due. Overpaying clamps the due
     * to 0 instead of going negative.
     */
    val dueAmount: Double get() = (totalAmount - AppUtils.toNumber(paidAmount.value) - AppUtils.toNumber(mobileBankAmount.value)).coerceAtLeast(0.0)
    /**
     * The same condition shows the EMI customer and guarantor fields, so the save knows to create
     * them.
     */
    val isNewEmiCustomer: Boolean get() = paymentMode.value == "EMI" && partyId.value.isBlank()
}

/**
 * The sale form below the cart: customer, payment mode and EMI details, discount, tax and extra
 * charge, cash and mobile bank payments with their accounts, the totals and a note. It writes
 * the states that the screen's save reads.
 */
@Composable
fun SaleFormContent(form: SaleFormState, snackbarHostState: SnackbarHostState, onQuickAddParty: (isEmi: Boolean) -> Unit) = with(form) {
    // The sheet and picker flags use plain remember, so an open sheet closes if the screen is
    // recreated.
    val showPartySheet = remember { mutableStateOf(false) }
    val showCashAccountPicker = remember { mutableStateOf(false) }
    val showBankAccountPicker = remember { mutableStateOf(false) }
    // Only the account id is kept in the form; the name here is just the card label and is
    // saveable so it survives recreation.
    val cashAccountName = rememberSaveable { mutableStateOf("") }
    val bankAccountName = rememberSaveable { mutableStateOf("") }
    // Paid follows the total until the user types in it, so a plain sale is paid in full.
    val paidEdited = rememberSaveable { mutableStateOf(false) }
    // Keyed on the total, so every change to it restarts the effect and rewrites paid, until
    // paidEdited is set.
    LaunchedEffect(totalAmount) {
        if (!paidEdited.value) paidAmount.value = AppUtils.roundToTwo(totalAmount).toString()
    }
    // A picked photo is uploaded at once; the local copy stays for the save should the upload fail.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // GetContent gives null when the picker is cancelled, and then nothing changes.
    val customerImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            emiCustomerLocalImageUri.value = uri
            emiCustomerImageUploading.value = true
            // The upload routine receives the URL and uploading states, so it writes its result
            // straight into the form.
            scope.launch(Dispatchers.IO) { uploadCustomerImage(context, uri, snackbarHostState, emiCustomerImageUrl, emiCustomerImageUploading) }
        }
    }
    val guarantorImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            emiGuarantorLocalImageUri.value = uri
            emiGuarantorImageUploading.value = true
            // Works like the customer picker, but writes to the guarantor's states.
            scope.launch(Dispatchers.IO) { guarantorImageUpload(context, uri, snackbarHostState, emiGuarantorImageUrl, emiGuarantorImageUploading) }
        }
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
        SectionLabel("কাস্টমার")
        // Typing a name drops a picked customer; a due sale then saves the typed one as new.
        OutlinedTextField(
            value = partyName.value,
            onValueChange = { partyName.value = it; partyId.value = "" },
            label = { Text("কাস্টমারের নাম") },
            trailingIcon = {
                IconButton(onClick = { showPartySheet.value = true }) {
                    Icon(Icons.Default.PersonSearch, contentDescription = "কাস্টমার সিলেক্ট করুন")
                }
            },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // The phone field stays editable after a pick; picking a customer overwrites it.
        SaleFormField(partyPhone, "মোবাইল নম্বর")

        SectionLabel("পেমেন্ট পদ্ধতি")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Switching back to Cash only hides the EMI fields; their values stay in the form.
            listOf("Cash", "EMI").forEach { mode ->
                FilterChip(selected = paymentMode.value == mode, onClick = { paymentMode.value = mode }, label = { Text(mode) })
            }
        }
        if (paymentMode.value == "EMI") {
            SaleFormField(emiMonths, "কিস্তির মাস", number = true)
            // With no customer picked, the EMI customer and guarantor are created with the sale.
            if (partyId.value.isBlank()) {
                SaleFormField(emiCustomerName, "EMI কাস্টমারের নাম")
                SaleFormField(emiCustomerPhone, "EMI কাস্টমারের মোবাইল")
                SaleFormField(emiCustomerAddress, "EMI কাস্টমারের ঠিকানা")
                // The check icon appears as soon as a local file is picked, whether or not the
                // upload has finished.
                SaleFormImageRow("কাস্টমারের ছবি", emiCustomerLocalImageUri.value != null) { customerImagePicker.launch("image/*") }
                SaleFormField(emiGuarantorName, "গ্যারান্টারের নাম")
                SaleFormField(emiGuarantorPhone, "গ্যারান্টারের মোবাইল")
                SaleFormField(emiGuarantorAddress, "গ্যারান্টারের ঠিকানা")
                SaleFormImageRow("গ্যারান্টারের ছবি", emiGuarantorLocalImageUri.value != null) { guarantorImagePicker.launch("image/*") }
            }
        }

        SectionLabel("ডিসকাউন্ট ও চার্জ")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both discounts apply together, and the percentage is taken from the subtotal, not
            // from the amount left after the fixed discount.
            SaleFormField(discountPercentInput, "ডিসকাউন্ট %", Modifier.weight(1f), number = true)
            SaleFormField(discountAmount, "ডিসকাউন্ট ৳", Modifier.weight(1f), number = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SaleFormField(taxAmount, "ট্যাক্স", Modifier.weight(1f), number = true)
            SaleFormField(extraChargeAmount, "অতিরিক্ত চার্জ", Modifier.weight(1f), number = true)
        }
        SaleFormField(extraChargeName, "চার্জের নাম")

        SectionLabel("পেমেন্ট")
        // Once typed in, paidEdited stays true for the form's life, so later total changes no
        // longer touch paid.
        OutlinedTextField(
            value = paidAmount.value,
            onValueChange = { paidAmount.value = it; paidEdited.value = true },
            label = { Text("নগদ জমা") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            modifier = Modifier.fillMaxWidth()
        )
        // The label shows no account name until one is picked.
        SelectionCard("ক্যাশ অ্যাকাউন্ট: ${cashAccountName.value}", Icons.Default.AccountBox) { showCashAccountPicker.value = true }
        SaleFormField(mobileBankAmount, "মোবাইল ব্যাংক জমা", number = true)
        // The transaction ID and bank account appear only for a positive amount. Clearing the
        // amount hides them but keeps the chosen bank account id.
        if (AppUtils.toNumber(mobileBankAmount.value) > 0) {
            SaleFormField(mobileBankTxId, "Txn ID")
            SelectionCard("ব্যাংক অ্যাকাউন্ট: ${bankAccountName.value}", Icons.Default.AccountBox) { showBankAccountPicker.value = true }
        }

        // The three totals are recomputed from the form state on every recomposition.
        SaleFormTotalRow("উপমোট", cartSubtotal)
        SaleFormTotalRow("সর্বমোট", totalAmount)
        SaleFormTotalRow("বাকি", dueAmount)
        SaleFormField(note, "নোট")
    }

    // Picking a customer fills in the id, name and phone together. Adding one closes the sheet and
    // tells the caller whether the sale is in EMI mode.
    if (showPartySheet.value) {
        CustomerSelectionSheet(
            onDismiss = { showPartySheet.value = false },
            onSelect = { id, name, phone ->
                partyId.value = id
                partyName.value = name
                partyPhone.value = phone
                showPartySheet.value = false
            },
            onAddCustomer = { showPartySheet.value = false; onQuickAddParty(paymentMode.value == "EMI") }
        )
    }
    // Both pickers share one sheet content and differ only in the id, name and visibility states
    // they pass.
    if (showCashAccountPicker.value) {
        ModalBottomSheet(onDismissRequest = { showCashAccountPicker.value = false }) {
            AccountPickerSheetContent(selectedCashAccountId, cashAccountName, showCashAccountPicker)
        }
    }
    if (showBankAccountPicker.value) {
        ModalBottomSheet(onDismissRequest = { showBankAccountPicker.value = false }) {
            AccountPickerSheetContent(selectedBankAccountId, bankAccountName, showBankAccountPicker)
        }
    }
}

/**
 * The number flag only changes the keyboard; any text can still be entered and is parsed later
 * with toNumber. The default fills the width, while paired fields pass a weight instead.
 */
@Composable
private fun SaleFormField(state: MutableState<String>, label: String, modifier: Modifier = Modifier.fillMaxWidth(), number: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = if (number) KeyboardOptions(keyboardType = KeyboardType.Decimal) else KeyboardOptions.Default,
        modifier = modifier
    )
}

/**
 * The icon is a check once a file is picked and an image placeholder before.
 */
@Composable
private fun SaleFormImageRow(label: String, picked: Boolean, onPick: () -> Unit) {
    SelectionCard(label, if (picked) Icons.Default.CheckCircle else Icons.Default.Image, onPick)
}

/**
 * Amounts are rounded here only for display; the form keeps full precision.
 */
@Composable
private fun SaleFormTotalRow(label: String, amount: Double) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Text(label, modifier = Modifier.weight(1f))
        Text("৳${AppUtils.roundToTwo(amount)}", fontWeight = FontWeight.Bold)
    }
}

/** The customers to pick from, with an entry that opens the quick party-add screen. */
@Composable
fun CustomerSelectionSheet(onDismiss: () -> Unit, onSelect: (id: String, name: String, phone: String) -> Unit, onAddCustomer: () -> Unit) {
    // Empty until the fetch returns, so the sheet first shows only the add entry.
    val customers = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // Fetched once when the sheet opens; a failed fetch leaves the list empty and shows no
    // message.
    LaunchedEffect(Unit) {
        FirebaseUtils.getShopCollection("customers").get().addOnSuccessListener { docs ->
            customers.value = docs.documents.map { doc -> doc.data.orEmpty() + ("id" to doc.id) }
        }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(16.dp).heightIn(max = 400.dp)) {
            item { SelectionCard("নতুন কাস্টমার যোগ করুন", Icons.Default.Add, onAddCustomer) }
            // A missing name or phone shows as blank, and a blank phone line is not drawn.
            items(customers.value) { c ->
                val name = c["name"]?.toString() ?: ""
                val phone = c["phone"]?.toString() ?: ""
                // The id comes from the document id added at load, so every row has one.
                Column(Modifier.fillMaxWidth().clickable { onSelect(c["id"].toString(), name, phone) }.padding(16.dp)) {
                    Text(name)
                    if (phone.isNotBlank()) Text(phone, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}

/**
 * The cart lines with − and + (an increase past the known stock shows the stock message) and
 * delete; with an empty cart, the typed total.
 */
@Composable
fun SaleCartRows(form: SaleFormState, scope: CoroutineScope, snackbarHostState: SnackbarHostState) = with(form) {
    // Blocks an increase that would go past the known stock. For example, with stock 5 and
    // quantity 5, tapping + shows the stock message with 5. A decrease that reaches 0 removes the
    // line.
    val changeQty: (String, Int) -> Unit = { pid, by ->
        val item = cartItems.value.first { it.id == pid }
        val stock = productStockMap.value[pid]
        if (by > 0 && stock != null && item.qty + by > stock) {
            scope.launch { showStockSnackbar(snackbarHostState, stock.toInt()) }
        } else {
            // The copy is dropped when its quantity is no longer positive, so no line with zero
            // quantity stays in the cart.
            cartItems.value = cartItems.value.mapNotNull { if (it.id == pid) it.copy(qty = it.qty + by).takeIf { c -> c.qty > 0 } else it }
        }
    }
    cartItems.value.forEach { item ->
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(item.name, fontWeight = FontWeight.Bold)
                // The unit price is shown as stored, and only the line total is rounded.
                Text("${item.qty} × ৳${item.price} = ৳${AppUtils.roundToTwo(item.qty * item.price)}")
            }
            // Each button action is given the item's id and calls changeQty with −1 or +1.
            IconButton(onClick = DecreaseQuantityAction({ changeQty(it, -1) }, item.id)) { Icon(Icons.Default.Remove, "কমান") }
            IconButton(onClick = IncreaseQuantityAction({ changeQty(it, 1) }, item.id)) { Icon(Icons.Default.Add, "বাড়ান") }
            // Delete removes the line whatever its quantity and skips the stock check.
            IconButton(onClick = DeleteItemAction({ pid -> cartItems.value = cartItems.value.filter { it.id != pid } }, item.id)) {
                Icon(Icons.Default.Delete, "মুছুন")
            }
        }
    }
    // With no cart lines the typed amount becomes the bill through totalAmount.
    if (cartItems.value.isEmpty()) {
        SaleFormField(totalAmountInput, "মোট টাকা", Modifier.fillMaxWidth().padding(horizontal = 16.dp))
    }
}
