/*
 * Renders a scrollable purchase-entry form in which every field is state owned by the caller. Each
 * text input writes straight into its MutableState. Each selection card only flips a show flag, so
 * the caller must open the matching sheet or picker and write the chosen values back. The due
 * amount arrives as read-only State; it is read here only to show the due panel and to decide
 * whether a supplier is required. The submit button checks the entered values in a fixed order,
 * then launches SubmitPurchase on the given scope with all of the states.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galvoro.shop.utils.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Apart from the scroll position, this function keeps no state of its own, so edits last only as
 * long as the caller's state objects do.
 */
@Composable
internal fun PurchaseScreenContent(
    padding: PaddingValues,
    productId: MutableState<String>,
    productName: MutableState<String>,
    supplierId: MutableState<String>,
    supplierName: MutableState<String>,
    supplierPhone: MutableState<String>,
    totalAmount: MutableState<String>,
    paidAmount: MutableState<String>,
    quantity: MutableState<String>,
    note: MutableState<String>,
    selectedAccountId: MutableState<String>,
    selectedAccountName: MutableState<String>,
    selectedDate: MutableState<String>,
    dueAmount: State<Double>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    submitting: MutableState<Boolean>,
    onNavigateBack: () -> Unit,
    showDatePicker: MutableState<Boolean>,
    showSupplierSheet: MutableState<Boolean>,
    showProductSheet: MutableState<Boolean>,
    showAccountSheet: MutableState<Boolean>
) {
    // The padding before verticalScroll keeps the scrolling area inside the given insets. The
    // bottom padding after it pads the scrolled content itself, so the extra 32dp appears only at
    // the end of the list.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(bottom = 32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The row only sets showDatePicker. Showing the picker and writing the result into
        // selectedDate are left to the caller.
        Surface(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        ) {
            // Purchase date; tapping opens the date picker
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showDatePicker.value = true }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The date string is shown as stored, with no formatting. If it is empty, the card
                // looks blank but can still be tapped.
                Text(text = selectedDate.value)
            }
        }
        SectionLabel("সরবরাহকারী (Supplier)")
        // The label is whatever supplierName holds. The submit check compares the same string to a
        // fixed placeholder, so a name written by the sheet changes both.
        SelectionCard(label = supplierName.value, icon = Icons.Default.Person, onClick = { showSupplierSheet.value = true })
        SectionLabel("পণ্যের তথ্য (Product Details)")
        // The product sheet must set productId as well as productName. Submit checks only
        // productId, so a name alone fails with the product error.
        SelectionCard(label = productName.value, icon = Icons.Default.Search, onClick = { showProductSheet.value = true })
        // The weights 1 and 1.5 split the width left after the 16dp gap, giving quantity 40% and
        // total 60%.
        Row(modifier = Modifier.padding(16.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            // Only text made entirely of digits is accepted, and any other input leaves the old
            // value in place. An empty string passes, so the field can be cleared. An 11-digit
            // value is accepted here, but toIntOrNull gives null for it at submit, so it becomes 0
            // and fails the quantity check.
            OutlinedTextField(
                value = quantity.value,
                onValueChange = { if (it.all { c -> c.isDigit() }) quantity.value = it },
                label = { Text("পরিমাণ (Qty)") },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
            // Any text is stored, since the Number keyboard is only a hint. The total is parsed
            // only at submit through AppUtils.toNumber, and a blank value keeps the button
            // disabled.
            OutlinedTextField(
                value = totalAmount.value,
                onValueChange = { totalAmount.value = it },
                label = { Text("মোট দাম (Total Amount)") },
                modifier = Modifier.weight(1.5f),
                prefix = { Text("৳") },
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        SectionLabel("পেমেন্ট তথ্য")
        // The account sheet must fill selectedAccountId. An empty id keeps the button disabled
        // even when a name is shown.
        SelectionCard(label = selectedAccountName.value, icon = Icons.Default.KeyboardArrowDown, onClick = { showAccountSheet.value = true })
        // Like the total, the paid amount is stored unfiltered and is not checked here. It reaches
        // SubmitPurchase as the raw state.
        OutlinedTextField(
            value = paidAmount.value,
            onValueChange = { paidAmount.value = it },
            label = { Text("নগদ পরিশোধ (Paid Amount)") },
            prefix = { Text("৳") },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            shape = RoundedCornerShape(12.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
        )
        // Only a strictly positive due shows the panel, so 0.0 or a negative value hides it. The
        // same test decides whether a supplier is required at submit.
        if (dueAmount.value > 0) {
            Surface(modifier = Modifier.fillMaxWidth().padding(16.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)) {
                // The State itself is passed rather than its current value.
                DueAmountContent(dueAmount)
            }
        }
        // This fixed gap separates the payment fields from the submit button.
        Spacer(modifier = Modifier.height(32.dp))
        // The button stays disabled until the total is not blank and an account is chosen, and
        // while submitting is true. A tap runs the checks in order, and the first failure shows
        // its snackbar and stops. The order is: total above 0, then product chosen, then quantity
        // above 0. A supplier is required only when a positive amount is still due and none was
        // picked or named (a contact pick has no id). Only after all of these pass is SubmitPurchase
        // launched.
        Button(
            onClick = {
                if (AppUtils.toNumber(totalAmount.value) <= 0.0) { scope.launch { showEnterAmountSnackbar(snackbarHostState) }; return@Button }
                if (productId.value.isEmpty()) { scope.launch { showProductError(snackbarHostState) }; return@Button }
                val qtyInt = quantity.value.toIntOrNull() ?: 0
                if (qtyInt <= 0) { scope.launch { QtyRequiredSnackbar(snackbarHostState).show() }; return@Button }
                if (dueAmount.value > 0 && supplierId.value.isEmpty() && supplierName.value == "সরবরাহকারী সিলেক্ট করুন") { scope.launch { SupplierRequiredSnackbar(snackbarHostState).show() }; return@Button }
                scope.launch { SubmitPurchase(qtyInt, snackbarHostState, onNavigateBack, submitting, totalAmount, paidAmount, supplierId, dueAmount, supplierName, supplierPhone, productName, productId, selectedAccountName, selectedDate, note, selectedAccountId).submit() }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).height(56.dp),
            enabled = totalAmount.value.isNotBlank() && selectedAccountId.value.isNotEmpty() && !submitting.value,
            shape = RoundedCornerShape(16.dp)
        ) { with(PurchaseButtonContent(submitting)) { Content() } }
    }
}
