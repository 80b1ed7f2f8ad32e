/*
 * Lays out a scrolling payment form with date, party, amount, account and note sections, and on
 * the button press checks the entries before launching the save. The caller owns every form value
 * as a MutableState. The text fields write input straight back into that state, and the section
 * composables receive the same state objects, so the caller sees each change. The paymentIn flag
 * switches the party heading, lets onSubmit skip the balance check, and is passed on to
 * submitPayment. onSubmit runs its checks in order and stops at the first failure, so each press
 * shows at most one snackbar.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galvoro.shop.utils.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun PaymentOutScreenContent(
    padding: PaddingValues,
    paidAmount: MutableState<String>,
    note: MutableState<String>,
    scope: CoroutineScope,
    partyId: MutableState<String>,
    partyName: MutableState<String>,
    selectedDate: MutableState<String>,
    onNavigateBack: () -> Unit,
    canSubmit: Boolean,
    showDatePicker: MutableState<Boolean>,
    onNavigateToPartyPicker: () -> Unit,
    partyBalance: MutableDoubleState,
    showAccountPicker: MutableState<Boolean>,
    selectedAccountName: MutableState<String>,
    selectedAccountId: MutableState<String>,
    selectedAccountBalance: MutableDoubleState,
    snackbarHostState: SnackbarHostState,
    submitting: MutableState<Boolean>,
    paymentIn: Boolean = false
) {
    // The caller's padding comes before verticalScroll, so the scrolling area stays inside it. The
    // 16.dp padding comes after, so it scrolls along with the content.
    Column(
        Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Surface(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            PaymentOutScreenDateContent(showDatePicker, selectedDate)
        }
        // Only this heading depends on paymentIn; the party section below is the same in both
        // directions.
        Text(if (paymentIn) "কাস্টমার সিলেক্ট করুন" else "সাপ্লায়ার সিলেক্ট করুন", Modifier.padding(vertical = 8.dp), fontWeight = FontWeight.Bold)
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            PaymentOutScreenPartyContent(
                onNavigateToPartyPicker,
                partyName,
                partyId,
                partyBalance
            )
        }
        Text("পেমেন্ট তথ্য", Modifier.padding(top = 24.dp, bottom = 8.dp), fontWeight = FontWeight.Bold)
        // The amount is stored as the raw typed string, even when it is partial or not numeric; it
        // becomes a number only in onSubmit.
        OutlinedTextField(
            value = paidAmount.value,
            onValueChange = { paidAmount.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("পরিশোধিত পরিমাণ") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(12.dp)
        )
        Spacer(Modifier.height(16.dp))
        Surface(
            Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface
        ) {
            PaymentOutScreenAccountContent(
                showAccountPicker,
                selectedAccountName,
                selectedAccountId,
                selectedAccountBalance
            )
        }
        OutlinedTextField(
            value = note.value,
            onValueChange = { note.value = it },
            Modifier.fillMaxWidth().padding(top = 16.dp).height(100.dp),
            label = { Text("নোট") },
            shape = RoundedCornerShape(12.dp)
        )
        Spacer(Modifier.height(32.dp))
        // The enabled flag comes from the caller's canSubmit, but onSubmit still runs its own
        // checks, so a press that fails them only shows a snackbar.
        Button(
            onClick = {
                onSubmit(
                    scope, paidAmount, snackbarHostState, selectedAccountId,
                    selectedAccountBalance, onNavigateBack, submitting,
                    partyId, partyName, selectedAccountName, selectedDate, paymentIn
                )
            },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = canSubmit,
            shape = RoundedCornerShape(16.dp)
        ) {
            SubmitButtonContent(submitting)
        }
    }
}

// Checks the amount, the chosen account and its balance before saving the payment.
private fun onSubmit(
    scope: CoroutineScope,
    paidAmount: MutableState<String>,
    snackbarHostState: SnackbarHostState,
    selectedAccountId: MutableState<String>,
    selectedAccountBalance: MutableDoubleState,
    onNavigateBack: () -> Unit,
    submitting: MutableState<Boolean>,
    partyId: MutableState<String>,
    partyName: MutableState<String>,
    selectedAccountName: MutableState<String>,
    selectedDate: MutableState<String>,
    paymentIn: Boolean
) {
    // Any text that toNumber turns into 0 or less ends the press here, before the account is
    // checked.
    val amt = AppUtils.toNumber(paidAmount.value)
    if (amt <= 0) {
        scope.launch { showEnterAmountSnackbar(snackbarHostState) }
        return
    }
    // An empty id counts as no account chosen; the account name and balance are not looked at in
    // this check.
    if (selectedAccountId.value.isEmpty()) {
        scope.launch { showSelectAccountSnackbar(snackbarHostState) }
        return
    }
    // Paying the full balance is allowed: a balance of 500 passes a payment of 500 but stops
    // 500.01. A payment in adds to the account, so it is not checked.
    if (!paymentIn && amt > selectedAccountBalance.doubleValue) {
        // The snackbar gets the balance state object itself, not the number compared above.
        scope.launch { showInsufficientBalanceSnackbar(snackbarHostState, selectedAccountBalance) }
        return
    }
    // The checks above run at once inside the click handler. Only the save is launched on the
    // caller's scope, so its lifetime follows that scope.
    scope.launch {
        submitPayment(
            amt, snackbarHostState, onNavigateBack, submitting,
            partyId, partyName, selectedAccountId, selectedAccountName, selectedDate, paymentIn
        )
    }
}
