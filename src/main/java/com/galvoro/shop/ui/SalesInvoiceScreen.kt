/*
 * Builds a sales invoice on one remembered SaleFormState, whose fields every part of the screen
 * reads and writes through the with receiver. Cart rows, the product picker and the shared sale
 * form all edit that state, and a load effect refreshes stock and party data when the cart's
 * products or the party change. Saving hands the whole state to SalesSaveTransaction. A loss
 * confirmation dialog appears whenever showLossConfirmation is set while nothing is submitting.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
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
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.launch

/**
 * A sales invoice: products picked from the stock list (or a typed total with no products), the
 * shared sale form, then save or save and print through SalesSaveTransaction.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SalesInvoiceScreen(onBack: () -> Unit) = with(remember { SaleFormState(emptyList(), "") }) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val showProductSheet = remember { mutableStateOf(false) }

    // Keyed on the cart's product ids, so adding or removing a product reloads, while a quantity
    // change does not. A change of party also reloads.
    LaunchedEffect(cartItems.value.map { it.id }, partyId.value) {
        loadSalesInvoiceData(cartItems, productStockMap, partyId, partyTransactions)
    }

    // submitting is set before the coroutine starts, so the flag is already up when the save
    // begins. isPrint chooses between save and save and print.
    val saveTransaction: (Boolean) -> Unit = { isPrint ->
        submitting.value = true
        scope.launch {
            // The save gets every form field, the total quantity summed here from the cart, and
            // the screen's scope, context, snackbar host and onBack.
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
            // this@with passes the form state itself, not the Column receiver.
            SaleCartRows(this@with, scope, snackbarHostState)
            SelectionCard("পণ্য যোগ করুন", Icons.Default.Add) { showProductSheet.value = true }
            SaleFormContent(this@with, snackbarHostState) { }
        }
    }

    // A picked product joins the cart once, at its stored sell and buy price.
    if (showProductSheet.value) {
        // The sheet closes at once, and the product is added only after its document loads. Only a
        // success listener is attached, so a failed read adds nothing.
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
        // Dismissing clears the flag, so the dialog closes without saving.
        AlertDialog(
            onDismissRequest = { showLossConfirmation.value = false },
            title = { Text("লোকসানে বিক্রি") },
            text = { Text("এই বিক্রিতে লোকসান হবে। তবুও সেভ করবেন?") },
            confirmButton = { SalesInvoiceSaveButton(saveTransaction, showLossConfirmation) },
            dismissButton = { SalesInvoiceDismissButton(showLossConfirmation) }
        )
    }
}
