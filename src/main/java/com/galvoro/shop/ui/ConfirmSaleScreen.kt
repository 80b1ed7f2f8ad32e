package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvoro.shop.auth.AuthRepository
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
) = with(viewModel(key = cartJson) { SaleFormState(cartItemsFromJson(cartJson), "নগদ বিক্রয়") }) {
    // The customer starts as the fixed walk-in name; saveTransaction treats it as no customer.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val showInfoDialog = remember { mutableStateOf(false) }

    LaunchedEffect(cartItems.value.map { it.id }, partyId.value) {
        loadSaleData(cartItems.value, productStockMap, partyId, partyTransactions)
    }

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
            SaleCartRows(this@with, scope, snackbarHostState)
            SaleFormContent(this@with, snackbarHostState, onQuickAddParty)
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
