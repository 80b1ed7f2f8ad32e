package com.galvoro.shop.ui

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.utils.AppUtils
import kotlinx.coroutines.launch

/**
 * Confirms a quick POS cart: quantities, customer, payment and EMI, then saves the sale through
 * saveTransaction, with or without printing the receipt.
 */
@Composable
fun ConfirmSaleScreen(
    repository: AuthRepository,
    onBack: () -> Unit,
    onConfirm: (String) -> Unit,
    onQuickAddParty: (Boolean) -> Unit,
    cartJson: String?
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val cartItems = remember(cartJson) { mutableStateOf(cartItemsFromJson(cartJson)) }
    val submitting = remember { mutableStateOf(false) }
    // The fixed walk-in name; saveTransaction treats it as no customer.
    val partyId = remember { mutableStateOf("") }
    val partyName = remember { mutableStateOf("নগদ বিক্রয়") }
    val partyPhone = remember { mutableStateOf("") }
    val emiCustomerName = remember { mutableStateOf("") }
    val emiCustomerPhone = remember { mutableStateOf("") }
    val emiCustomerAddress = remember { mutableStateOf("") }
    val emiCustomerImageUrl = remember { mutableStateOf("") }
    val emiCustomerLocalImageUri = remember { mutableStateOf<Uri?>(null) }
    val emiGuarantorName = remember { mutableStateOf("") }
    val emiGuarantorPhone = remember { mutableStateOf("") }
    val emiGuarantorAddress = remember { mutableStateOf("") }
    val emiGuarantorImageUrl = remember { mutableStateOf("") }
    val emiGuarantorLocalImageUri = remember { mutableStateOf<Uri?>(null) }
    val emiMonths = remember { mutableStateOf("") }
    val paymentMode = remember { mutableStateOf("Cash") }
    val mobileBankAmount = remember { mutableStateOf("") }
    val mobileBankTxId = remember { mutableStateOf("") }
    val paidAmount = remember { mutableStateOf("") }
    val selectedCashAccountId = remember { mutableStateOf("") }
    val selectedBankAccountId = remember { mutableStateOf("") }
    val totalAmountInput = remember { mutableStateOf("") }
    val discountPercentInput = remember { mutableStateOf("") }
    val discountAmount = remember { mutableStateOf("") }
    val taxAmount = remember { mutableStateOf("") }
    val extraChargeAmount = remember { mutableStateOf("") }
    val extraChargeName = remember { mutableStateOf("") }
    val showLossConfirmation = remember { mutableStateOf(false) }
    val invoiceNo = remember { mutableStateOf("INV-" + System.currentTimeMillis()) }
    val note = remember { mutableStateOf("") }
    val showInfoDialog = remember { mutableStateOf(false) }
    val productStockMap = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    val partyTransactions = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }

    LaunchedEffect(cartItems.value, partyId.value) {
        loadSaleData(cartItems.value, productStockMap, partyId, partyTransactions)
    }

    val cartSubtotal = cartItems.value.sumOf { it.price * it.qty }
    // With an empty cart the typed total is the bill; discounts come off the cart subtotal.
    val totalAmount = if (cartItems.value.isEmpty()) AppUtils.toNumber(totalAmountInput.value)
    else cartSubtotal - cartSubtotal * AppUtils.toNumber(discountPercentInput.value) / 100 -
        AppUtils.toNumber(discountAmount.value) + AppUtils.toNumber(taxAmount.value) + AppUtils.toNumber(extraChargeAmount.value)
    val dueAmount = (totalAmount - AppUtils.toNumber(paidAmount.value) - AppUtils.toNumber(mobileBankAmount.value)).coerceAtLeast(0.0)
    val isNewEmiCustomer = paymentMode.value == "EMI" && partyId.value.isBlank()

    val save: (Boolean) -> Unit = { isPrint ->
        submitting.value = true
        scope.launch {
            saveTransaction(
                cartItems.value, totalAmount, snackbarHostState, dueAmount, isNewEmiCustomer, repository,
                cartSubtotal, context, cartItems.value.sumOf { it.qty }, isPrint, onConfirm, submitting,
                partyId, partyName, emiCustomerName, emiCustomerPhone, emiGuarantorName, emiGuarantorPhone,
                emiMonths, paymentMode, mobileBankAmount, mobileBankTxId, paidAmount, selectedCashAccountId,
                selectedBankAccountId, totalAmountInput, discountPercentInput, discountAmount, taxAmount,
                extraChargeAmount, showLossConfirmation, scope, partyPhone, emiCustomerImageUrl,
                emiCustomerLocalImageUri, emiGuarantorImageUrl, emiGuarantorLocalImageUri, emiCustomerAddress,
                emiGuarantorAddress, invoiceNo, extraChargeName, note
            )
        }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("বিক্রি নিশ্চিত করুন") },
                navigationIcon = { ConfirmSaleNavigationIcon(onBack) },
                actions = { ConfirmSaleInfoButton(showInfoDialog) }
            )
        },
        bottomBar = { ActionButtonsContent(save, submitting) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            SaleCartRows(cartItems, productStockMap, scope, snackbarHostState)
            if (cartItems.value.isEmpty()) {
                OutlinedTextField(
                    value = totalAmountInput.value,
                    onValueChange = { totalAmountInput.value = it },
                    label = { Text("মোট টাকা") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                )
            }
            SaleFormContent(
                partyId, partyName, partyPhone, paymentMode, emiMonths, emiCustomerName, emiCustomerPhone,
                emiCustomerAddress, emiCustomerLocalImageUri, emiGuarantorName, emiGuarantorPhone,
                emiGuarantorAddress, emiGuarantorLocalImageUri, discountPercentInput, discountAmount, taxAmount,
                extraChargeName, extraChargeAmount, paidAmount, selectedCashAccountId, mobileBankAmount,
                mobileBankTxId, selectedBankAccountId, note, cartSubtotal, totalAmount, dueAmount, onQuickAddParty
            )
        }
    }

    // Hidden while the confirmed save runs, which reads the still-set flag as the loss accepted.
    if (showLossConfirmation.value && !submitting.value) {
        AlertDialog(
            onDismissRequest = { showLossConfirmation.value = false },
            title = { Text("লোকসানে বিক্রি") },
            text = { Text("এই বিক্রিতে লোকসান হবে। তবুও বিক্রি করবেন?") },
            confirmButton = { ConfirmSaleLossButton(save, showLossConfirmation) },
            dismissButton = { ConfirmSaleCancelButton(showLossConfirmation) }
        )
    }
    if (showInfoDialog.value) {
        AlertDialog(
            onDismissRequest = { showInfoDialog.value = false },
            title = { Text("সর্বশেষ লেনদেন") },
            text = {
                Column {
                    if (partyTransactions.value.isEmpty()) Text("কোনো লেনদেন নেই")
                    partyTransactions.value.forEach { tx ->
                        Text("${tx["invoiceNo"] ?: tx["type"]}: ৳${tx["totalAmount"] ?: 0}, বাকি ৳${tx["dueAmount"] ?: 0}")
                    }
                }
            },
            confirmButton = { TextButton(onClick = { showInfoDialog.value = false }) { Text("ঠিক আছে") } }
        )
    }
}
