/*
 * Draws one installment card of a payment schedule inside a lazy list and, for an unpaid
 * installment, records the user's choice in caller-owned state holders. PartyDetailItemContent is
 * called with a list index, reads the untyped schedule map at that index with defaults for missing
 * fields, styles the card by paid status and passes the values to PartyDetailRowContent. The row's
 * button fills the transaction id, its schedule, the installment number and the amount, and only
 * then sets the dialog flag. Rows drawn by one instance share those same holders.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.Timestamp

import java.text.SimpleDateFormat
import java.util.Locale

/** Renders one installment entry of the payment schedule list. */
class PartyDetailItemContent(
    private val paySchedule: List<Any?>,
    private val txnId: String,
    private val allTransactions: List<Any?>,
    private val selectedTxId: MutableState<String?>,
    private val selectedSchedule: MutableState<Any?>,
    private val selectedInstIndex: MutableIntState,
    private val selectedAmount: MutableDoubleState,
    private val showConfirmDialog: MutableState<Boolean>,
) {
    /**
     * As an operator, an instance can be called like a lambda with the item scope and index.
     */
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must be within paySchedule and hold a Map, otherwise this line throws.
        val sch = paySchedule[index] as Map<*, *>

        // Accepts any Number, such as a Long or Double; a missing or non-numeric value becomes 0.
        val mIdx = (sch["monthIndex"] as? Number)?.toInt() ?: 0
        val amt = (sch["amount"] as? Number)?.toDouble() ?: 0.0
        // Lowercasing makes "Paid" and "PAID" match; any status other than "paid", including a
        // missing one, renders as unpaid.
        val st = sch["status"]?.toString()?.lowercase() ?: "pending"
        // Only a Timestamp is formatted, as a two-digit day and a short month name in the device
        // locale; anything else shows "N/A".
        val due = (sch["dueDate"] as? Timestamp)?.let {
            SimpleDateFormat("dd MMM", Locale.getDefault()).format(it.toDate())
        } ?: "N/A"
        val isPaid = st == "paid"
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = if (isPaid) MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f) else MaterialTheme.colorScheme.surface,
            border = if (isPaid) null else BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            // displayIdx is the stored monthIndex rather than the list position, so the label and
            // the selection use it.
            PartyDetailRowContent(
                isPaid = isPaid,
                amt = amt,
                txnId = txnId,
                allTransactions = allTransactions,
                displayIdx = mIdx,
                due = due,
                selectedTxId = selectedTxId,
                selectedSchedule = selectedSchedule,
                selectedInstIndex = selectedInstIndex,
                selectedAmount = selectedAmount,
                showConfirmDialog = showConfirmDialog,
            )
        }
    }
}

// One instalment: month, due date and amount, then the paid label or a button that selects it
// (its transaction's schedule found among allTransactions by id) and opens the confirm dialog.
@Composable
internal fun PartyDetailRowContent(
    isPaid: Boolean,
    amt: Double,
    txnId: String,
    allTransactions: List<Any?>,
    displayIdx: Int,
    due: String,
    selectedTxId: MutableState<String?>,
    selectedSchedule: MutableState<Any?>,
    selectedInstIndex: MutableIntState,
    selectedAmount: MutableDoubleState,
    showConfirmDialog: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth().padding(10.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Column {
            // toInt truncates, so 999.9 is shown as 999.
            Text("কিস্তি $displayIdx: ৳${amt.toInt()}", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(due, fontSize = 10.sp, color = Color.Gray)
        }
        if (isPaid) {
            Text("পরিশোধিত", fontSize = 12.sp, color = Color(0xFF388E3C))
        } else {
            // The first transaction map whose id matches and whose emiSchedule is non-null
            // supplies the schedule, or null if none does. The dialog flag is set last.
            TextButton(onClick = {
                selectedTxId.value = txnId
                selectedSchedule.value = allTransactions.firstNotNullOfOrNull { tx -> (tx as? Map<*, *>)?.takeIf { it["id"] == txnId }?.get("emiSchedule") }
                selectedInstIndex.intValue = displayIdx
                selectedAmount.doubleValue = amt
                showConfirmDialog.value = true
            }) { Text("কনফার্ম") }
        }
    }
}
