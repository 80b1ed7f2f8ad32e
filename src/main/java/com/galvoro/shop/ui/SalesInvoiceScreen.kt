package com.galvoro.shop.ui

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.launch

/**
 * A sales invoice: products picked from the stock list (or a typed total with no products), the
 * shared sale form, then save or save and print through SalesSaveTransaction.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SalesInvoiceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val cartItems = remember { mutableStateOf<List<QuickPosCartItem>>(emptyList()) }
    val submitting = remember { mutableStateOf(false) }
    val partyId = remember { mutableStateOf("") }
    val partyName = remember { mutableStateOf("") }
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
    val productStockMap = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    val partyTransactions = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val showProductSheet = remember { mutableStateOf(false) }

    LaunchedEffect(cartItems.value, partyId.value) {
        loadSalesInvoiceData(cartItems, productStockMap, partyId, partyTransactions)
    }

    val cartSubtotal = cartItems.value.sumOf { it.price * it.qty }
    val totalAmount = if (cartItems.value.isEmpty()) AppUtils.toNumber(totalAmountInput.value)
    else cartSubtotal - cartSubtotal * AppUtils.toNumber(discountPercentInput.value) / 100 -
        AppUtils.toNumber(discountAmount.value) + AppUtils.toNumber(taxAmount.value) + AppUtils.toNumber(extraChargeAmount.value)
    val dueAmount = (totalAmount - AppUtils.toNumber(paidAmount.value) - AppUtils.toNumber(mobileBankAmount.value)).coerceAtLeast(0.0)
    val isNewEmiCustomer = paymentMode.value == "EMI" && partyId.value.isBlank()

    val saveTransaction: (Boolean) -> Unit = { isPrint ->
        submitting.value = true
        scope.launch {
            SalesSaveTransaction(
                paymentMode, cartItems, cartItems.value.sumOf { it.qty }, totalAmount, cartSubtotal, partyId, partyName,
                emiCustomerName, emiCustomerPhone, emiCustomerAddress, emiCustomerImageUrl, emiCustomerLocalImageUri,
                emiGuarantorName, emiGuarantorPhone, emiGuarantorAddress, emiGuarantorImageUrl, emiGuarantorLocalImageUri,
                emiMonths, mobileBankAmount, mobileBankTxId, selectedBankAccountId, totalAmountInput, discountPercentInput,
                discountAmount, taxAmount, extraChargeAmount, extraChargeName, isNewEmiCustomer, paidAmount, dueAmount,
                selectedCashAccountId, invoiceNo, note, scope, context, showLossConfirmation, submitting, isPrint,
                snackbarHostState, onBack
            ).save()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("বিক্রয় ইনভয়েস", color = Color.White) },
                navigationIcon = { SalesInvoiceCloseIcon(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.primary)
            )
        },
        bottomBar = { SalesInvoiceActionRow(saveTransaction, submitting)() },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState())) {
            SaleCartRows(cartItems, productStockMap, scope, snackbarHostState)
            SelectionCard("পণ্য যোগ করুন", Icons.Default.Add) { showProductSheet.value = true }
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
                mobileBankTxId, selectedBankAccountId, note, cartSubtotal, totalAmount, dueAmount
            ) { }
        }
    }

    // A picked product joins the cart once, at its stored sell and buy price.
    if (showProductSheet.value) {
        ProductSelectionSheet(
            onDismiss = { showProductSheet.value = false },
            onSelect = { id, name ->
                showProductSheet.value = false
                FirebaseUtils.getShopCollection("products").document(id).get().addOnSuccessListener { p ->
                    if (cartItems.value.none { it.id == id }) cartItems.value += QuickPosCartItem(
                        id, name, AppUtils.toNumber(p.get("sellPrice")), 1, p.get("imageProduct") as? String, AppUtils.toNumber(p.get("buyPrice"))
                    )
                }
            },
            onAddProduct = { showProductSheet.value = false }
        )
    }
    // Hidden while the confirmed save runs, which reads the still-set flag as the loss accepted.
    if (showLossConfirmation.value && !submitting.value) {
        AlertDialog(
            onDismissRequest = { showLossConfirmation.value = false },
            title = { Text("লোকসানে বিক্রি") },
            text = { Text("এই বিক্রিতে লোকসান হবে। তবুও সেভ করবেন?") },
            confirmButton = { SalesInvoiceSaveButton(saveTransaction, showLossConfirmation) },
            dismissButton = { SalesInvoiceDismissButton(showLossConfirmation) }
        )
    }
}
