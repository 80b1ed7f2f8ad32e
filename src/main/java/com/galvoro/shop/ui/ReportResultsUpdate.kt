package com.galvoro.shop.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

class ReportResultsUpdate(private val list: List<Map<String, Any?>>, private val s: Ref.DoubleRef, private val p: Ref.DoubleRef, private val pin: Ref.DoubleRef, private val pout: Ref.DoubleRef, private val transactions: MutableState<List<Map<String, Any?>>>, private val totalSales: MutableDoubleState, private val totalPurchases: MutableDoubleState, private val totalPaymentIn: MutableDoubleState, private val totalPaymentOut: MutableDoubleState, private val loading: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
    /**
     * Copies the accumulated Ref totals into Compose state. Loading is cleared last, so it turns
     * false only after every total is set.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        transactions.value = list
        totalSales.doubleValue = s.element
        totalPurchases.doubleValue = p.element
        totalPaymentIn.doubleValue = pin.element
        totalPaymentOut.doubleValue = pout.element
        loading.value = false
    }
}
