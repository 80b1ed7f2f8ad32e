/*
 * Records a customer return against a past sale as one Firestore write batch. submitReturn sums
 * the selected sale lines into the maximum refund and hands that, together with the edited refund,
 * to processReceiptReturn. processReceiptReturn restocks each returned product, flags the original
 * sale, writes a new "return" transaction, lowers the customer's due and takes any cash refund out
 * of an account. Writes are only queued until the final commit, so the stock, due and balance
 * changes are applied together or not at all. The UI state objects passed in are updated only
 * after the commit finishes or fails.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.tasks.await

private suspend fun processReceiptReturn(
    currentTx: Map<String, Any?>,
    autoReturnTotal: Double,
    transactionId: String,
    snackbarHostState: SnackbarHostState,
    onNavigateBack: () -> Unit,
    saleItems: MutableState<List<Map<String, Any?>>>,
    selectedItems: MutableState<Set<String>>,
    customRefundAmount: MutableState<String>,
    returnNote: MutableState<String>,
    showReturnSheet: MutableState<Boolean>,
    isReturning: MutableState<Boolean>
) {
    try {
        val batch = FirebaseFirestore.getInstance().batch()
        val itemsToReturn = saleItems.value.filter { selectedItems.value.contains(it["id"]?.toString() ?: "") }
        val customerId = currentTx["partyId"]?.toString() ?: ""
        val manualAmount = AppUtils.toNumber(customRefundAmount.value)
        // The refund the user typed is clamped to the range from 0 to the selected items' value;
        // for example, typing 500 when the items are worth 400 gives 400.
        val returnTotal = manualAmount.coerceAtMost(autoReturnTotal).coerceAtLeast(0.0)
        var returnAmount = 0.0
        itemsToReturn.forEach { item ->
            val qty = (item["quantity"] as? Number)?.toInt() ?: 1
            val price = (item["sellPriceSnapshot"] as? Number)?.toDouble() ?: 0.0
            returnAmount += price * qty
            val productId = item["productId"]?.toString()
            if (!productId.isNullOrEmpty()) {
                batch.update(FirebaseUtils.getShopCollection("products").document(productId), "stock", FieldValue.increment(qty.toDouble()))
            }
        }
        // The refund first reduces the customer's outstanding due; the rest is paid back in cash
        val dueAmount = receiptToNumber(currentTx["dueAmount"])
        // Example: with a due of 150 and a refund of 400, 150 clears the due and the remaining 250
        // becomes cashRefund.
        val dueReduction = if (returnTotal > dueAmount) dueAmount else returnTotal
        val cashRefund = (returnTotal - dueReduction).coerceAtLeast(0.0)
        val originalProfit = receiptToNumber(currentTx["profit"])
        val totalAmount = receiptToNumber(currentTx["totalAmount"])
        // Profit is reversed in proportion to the share of the sale returned. Example: returning
        // 400 of a 1000 sale whose profit was 200 gives a ratio of 0.4 and 80 profit. When
        // totalAmount is zero, the whole profit is used.
        val profitRatio = if (totalAmount > 0) (returnAmount / totalAmount).coerceAtMost(1.0) else 1.0
        val proportionalProfit = AppUtils.roundToTwo(profitRatio * originalProfit)
        // This is the part of the item value that is not refunded. The return's recorded profit is
        // that amount minus the proportional profit, so with no reduction it is -80 in the
        // example.
        val netReturnPayable = AppUtils.roundToTwo(returnAmount - returnTotal)
        val netReturnProfit = AppUtils.roundToTwo(netReturnPayable - proportionalProfit)
        val originTx = FirebaseUtils.getShopCollection("transactions").document(transactionId)
        // The original sale is marked as returned, not changed in amount, so its history stays
        // readable alongside the new return document.
        batch.update(originTx, mapOf("hasReturn" to true, "returnedBy" to (ShopSession.currentUserName ?: "System"), "returnedAt" to FieldValue.serverTimestamp()))
        val newTxRef = FirebaseUtils.getShopCollection("transactions").document()
        val txData = mutableMapOf<String, Any>("id" to newTxRef.id, "type" to "return", "isComplete" to true, "originalTxId" to transactionId, "partyId" to customerId, "customerName" to (currentTx["customerName"] ?: ""), "totalAmount" to returnAmount, "amount" to returnAmount, "refundAmount" to returnTotal, "cashRefund" to cashRefund, "dueReduction" to dueReduction, "profit" to netReturnProfit, "servedBy" to (ShopSession.currentUserName ?: "System"), "createdAt" to FieldValue.serverTimestamp(), "note" to returnNote.value)
        batch.set(newTxRef, txData)
        if (customerId.isNotEmpty() && dueReduction > 0) {
            batch.update(FirebaseUtils.getShopCollection("customers").document(customerId), "due", FieldValue.increment(-dueReduction))
        }
        if (cashRefund > 0) {
            // The accounts query runs immediately and is not part of the batch, so it is read
            // before any of the batched writes are committed.
            val accDoc = FirebaseUtils.getShopCollection("accounts").get().await()
            // Prefer an account whose name marks it as cash, otherwise fall back to the first account
            val cash = accDoc.documents.firstOrNull { doc -> val name = doc.getString("name")?.lowercase() ?: ""; listOf("cash", "নগদ", "ক্যাশ", "হাতে").any { name.contains(it) } }
            val accId = cash?.id ?: accDoc.documents.firstOrNull()?.id ?: ""
            // If the shop has no accounts, no balance is changed, even though the return still
            // records cashRefund.
            if (accId.isNotEmpty()) batch.update(FirebaseUtils.getShopCollection("accounts").document(accId), "balance", FieldValue.increment(-cashRefund))
        }
        batch.commit().await()
        // The sheet is closed and navigation happens only after a successful commit. A failure
        // jumps to the catch block and leaves the user on the screen.
        showReturnSheet.value = false
        snackbarHostState.showSnackbar("রিটার্ন সফল! ৳ ${returnTotal.toLong()} অ্যাডজাস্ট করা হয়েছে।")
        onNavigateBack()
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
    } finally {
        // This runs on both success and failure, so the returning flag is always cleared once
        // processing ends.
        isReturning.value = false
    }
}

private fun receiptToNumber(v: Any?): Double = AppUtils.toNumber(v)

/**
 * Returns the selected items of the sale. The refund is the edited return total, which
 * processReceiptReturn caps at the selected items' value.
 */
internal suspend fun submitReturn(
    scope: CoroutineScope,
    selectedIds: MutableState<Set<String>>,
    reason: MutableState<String>,
    isReturning: MutableState<Boolean>,
    currentTx: Map<String, Any?>,
    transactionId: String,
    snackbarHostState: SnackbarHostState,
    onNavigateBack: () -> Unit,
    saleItems: MutableState<List<Map<String, Any?>>>,
    returnTotalText: MutableState<String>,
    showReturnSheet: MutableState<Boolean>,
    returnedProducts: List<Map<String, Any>>,
    editedReturnTotal: Double
) {
    // This is the same price-times-quantity sum that processReceiptReturn builds as returnAmount,
    // and it becomes the upper limit for the refund.
    val autoReturnTotal = saleItems.value.filter { (it["id"]?.toString() ?: "") in selectedIds.value }
        .sumOf { ((it["quantity"] as? Number)?.toInt() ?: 1) * receiptToNumber(it["sellPriceSnapshot"]) }
    // The edited total is wrapped in a new state as text. processReceiptReturn parses it back with
    // AppUtils.toNumber before clamping.
    processReceiptReturn(
        currentTx, autoReturnTotal, transactionId, snackbarHostState, onNavigateBack, saleItems,
        selectedIds, mutableStateOf(editedReturnTotal.toString()), reason, showReturnSheet, isReturning
    )
}
