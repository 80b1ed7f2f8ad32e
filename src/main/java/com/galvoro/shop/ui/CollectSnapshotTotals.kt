/*
 * Reads the documents of a Firestore query snapshot into transaction rows and four totals, then
 * hands them to updateSnapshotTotals on the main thread. Each row is the document's fields plus
 * its id and a formatted createdAtStr. Rows are summed by lowercase type. Only the call that
 * passes on the list, the sums and the state holders runs inside withContext(Dispatchers.Main).
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.firestore.QuerySnapshot
import com.galvoro.shop.utils.AppUtils
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun collectSnapshotTotals(
    snapshot: QuerySnapshot,
    transactions: MutableState<List<Map<String, Any>>>,
    totalSales: MutableDoubleState,
    totalPurchases: MutableDoubleState,
    totalPaymentIn: MutableDoubleState,
    totalPaymentOut: MutableDoubleState,
    loading: MutableState<Boolean>
) {
    val list = snapshot.documents.map { doc ->
        val data = doc.data ?: emptyMap()
        // Keys on the right of + replace same-named document fields, so a stored "id" field is
        // overwritten by the document id.
        data + mapOf("id" to doc.id, "createdAtStr" to createdAtStr(data["createdAt"]))
    }

    var sumSales = 0.0
    var sumPurchases = 0.0
    var sumIn = 0.0
    var sumOut = 0.0
    list.forEach { tx ->
        val type = (tx["type"] as? String)?.lowercase() ?: ""
        // A null totalAmount falls through to amount; the parsed value is clamped at 0.0, and
        // non-numeric types count as 0.0.
        val amountValue = tx["totalAmount"] ?: tx["amount"]
        val amount = when (amountValue) {
            is Number -> AppUtils.toNumber(amountValue.toString()).coerceAtLeast(0.0)
            is String -> AppUtils.toNumber(amountValue).coerceAtLeast(0.0)
            else -> 0.0
        }
        // Returns reduce sales; expenses count as payments out.
        when (type) {
            "sale" -> sumSales += amount
            "purchase" -> sumPurchases += amount
            "return" -> sumSales -= amount
            "payment_in" -> sumIn += amount
            "payment_out", "expense" -> sumOut += amount
        }
    }

    withContext(Dispatchers.Main) {
        updateSnapshotTotals(
            list,
            sumSales,
            sumPurchases,
            sumIn,
            sumOut,
            transactions,
            totalSales,
            totalPurchases,
            totalPaymentIn,
            totalPaymentOut,
            loading
        )
    }
}

/**
 * A row's "createdAtStr": Timestamps are formatted as day, short month and year in the Bengali
 * (Bangladesh) locale; a missing value becomes an empty string.
 */
internal fun createdAtStr(createdAt: Any?): String = when (createdAt) {
    is Timestamp -> SimpleDateFormat("dd MMM yyyy", Locale("bn", "BD")).format(createdAt.toDate())
    // Values that are neither Timestamp nor null, such as stored strings, pass through unchanged
    // via toString.
    null -> ""
    else -> createdAt.toString()
}
