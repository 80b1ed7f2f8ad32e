package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.tasks.await

internal suspend fun submitPayment(
    amount: Double,
    snackbarHostState: SnackbarHostState,
    onNavigateBack: () -> Unit,
    submitting: MutableState<Boolean>,
    partyId: MutableState<String>,
    partyName: MutableState<String>,
    selectedAccountId: MutableState<String>,
    selectedAccountName: MutableState<String>,
    selectedDate: MutableState<String>,
    paymentIn: Boolean = false
) {
    // Set before the first suspension so the button shows progress at once; the finally block
    // resets it on every path.
    submitting.value = true
    try {
        // Records the payment, lowers the party's due and moves the account's balance in one batch
        val batch = FirebaseFirestore.getInstance().batch()
        // document() with no id creates a new random id, so each submit adds a separate
        // transaction record.
        val transactionRef = FirebaseUtils.getShopCollection("transactions").document()
        batch.set(transactionRef, mapOf(
            "partyId" to partyId.value,
            "partyName" to partyName.value,
            "amount" to amount,
            "type" to if (paymentIn) "payment_in" else "payment_out",
            "accountId" to selectedAccountId.value,
            "paymentType" to selectedAccountName.value,
            "date" to selectedDate.value,
            "createdAt" to FieldValue.serverTimestamp()
        ))

        // A payment in comes from a customer, a payment out goes to a supplier.
        val partyRef = FirebaseUtils.getShopCollection(if (paymentIn) "customers" else "suppliers").document(partyId.value)
        // Increment is applied on the server, so an amount of 500 lowers due by 500 even if it
        // changed meanwhile.
        batch.update(partyRef, "due", FieldValue.increment(-amount))
        // A customer's payments also add up in totalPaid, as quick entry counts them.
        if (paymentIn) batch.update(partyRef, "totalPaid", FieldValue.increment(amount))

        val accountRef = FirebaseUtils.getShopCollection("accounts").document(selectedAccountId.value)
        batch.update(accountRef, "balance", FieldValue.increment(if (paymentIn) amount else -amount))

        // All writes apply together or none do; an update fails if its document is missing.
        batch.commit().await()
        snackbarHostState.showSnackbar("পেমেন্ট সফল হয়েছে")
        // Reached only after the commit succeeds; on failure the screen stays open.
        onNavigateBack()
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
    } finally {
        submitting.value = false
    }
}
