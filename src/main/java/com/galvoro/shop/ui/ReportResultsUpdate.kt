/*
 * Copies finished report figures into the screen's Compose state when it runs as a suspend block.
 * The transaction list and the four totals, read from Ref.DoubleRef holders, are written to their
 * states, and the loading state is cleared after them.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class ReportResultsUpdate(private val list: List<Map<String, Any?>>, private val sales: Ref.DoubleRef, private val purchases: Ref.DoubleRef, private val paymentIn: Ref.DoubleRef, private val paymentOut: Ref.DoubleRef, private val transactions: MutableState<List<Map<String, Any?>>>, private val totalSales: MutableDoubleState, private val totalPurchases: MutableDoubleState, private val totalPaymentIn: MutableDoubleState, private val totalPaymentOut: MutableDoubleState, private val loading: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        transactions.value = list
        totalSales.doubleValue = sales.element
        totalPurchases.doubleValue = purchases.element
        totalPaymentIn.doubleValue = paymentIn.element
        totalPaymentOut.doubleValue = paymentOut.element
        // This is set last, so loading turns false only after the list and all four totals have
        // been written.
        loading.value = false
    }
}
