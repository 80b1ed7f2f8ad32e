/*
 * Marks one EMI instalment as paid and moves its amount from the party's due to its total paid in
 * a single Firestore batch, then reports the result in a snackbar. The dialog is closed and the
 * loading flag raised before any write, and the loading flag is cleared whether the commit
 * succeeds or fails.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.tasks.await

internal suspend fun confirmPayment(
    partyType: String,
    partyId: String,
    snackState: SnackbarHostState,
    showConfirmDialog: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    selTxId: MutableState<String>,
    selSchedule: MutableState<List<Map<String, Any?>>>,
    selInstIdx: MutableIntState,
    selAmt: MutableDoubleState
) {
    try {
        showConfirmDialog.value = false
        loading.value = true
        val batch = FirebaseFirestore.getInstance().batch()
        val txRef = FirebaseUtils.getShopCollection("transactions")
            .document(selTxId.value)
        // Update EMI schedule
        val updatedSchedule = selSchedule.value.map {
            // Only entries whose monthIndex equals the selected index gain status paid, so with
            // entries 1, 2 and 3 and index 2 only the second changes; the whole array is then
            // written back.
            if ((it["monthIndex"] as? Number)?.toInt() == selInstIdx.intValue) {
                it + ("status" to "paid")
            } else it
        }
        batch.update(txRef, "emiSchedule", updatedSchedule)
        // Update party due
        val partyCollection = if (partyType == "customer") "customers" else "suppliers"
        val partyRef = FirebaseUtils.getShopCollection(partyCollection).document(partyId)
        batch.update(
            partyRef,
            mapOf(
                "due" to FieldValue.increment(-selAmt.doubleValue),
                "totalPaid" to FieldValue.increment(selAmt.doubleValue)
            )
        )
        // Both updates apply together or not at all, and a failure shows its message instead.
        batch.commit().await()
        snackState.showSnackbar("সফল হয়েছে")
    } catch (e: Exception) {
        snackState.showSnackbar("ভুল: ${e.message}")
    } finally {
        loading.value = false
    }
}
