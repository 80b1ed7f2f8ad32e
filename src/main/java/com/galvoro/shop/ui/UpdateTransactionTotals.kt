package com.galvoro.shop.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

/**
 * Copies the accumulated totals into Compose state. The list is published after all totals are
 * set.
 */
fun updateTransactionTotals(
    sm: Ref.LongRef,
    purc: Ref.LongRef,
    payIn: Ref.LongRef,
    payOut: Ref.LongRef,
    cs: Ref.LongRef,
    ds: Ref.LongRef,
    exp: Ref.LongRef,
    pm: Ref.LongRef,
    sortedList: List<Map<String, Any>>,
    salesM: MutableLongState,
    purchaseM: MutableLongState,
    paymentInM: MutableLongState,
    paymentOutM: MutableLongState,
    creditSalesM: MutableLongState,
    discountM: MutableLongState,
    expM: MutableLongState,
    profitM: MutableLongState,
    transactionsList: MutableState<List<Map<String, Any>>>
) {
    setSalesM(salesM, sm.element)
    setPurchaseM(purchaseM, purc.element)
    setPaymentInM(paymentInM, payIn.element)
    setPaymentOutM(paymentOutM, payOut.element)
    setCreditSalesM(creditSalesM, cs.element)
    setDiscountM(discountM, ds.element)
    setExpM(expM, exp.element)
    // Profit is stored net of expenses. For example, pm 5000 and exp 1200 store 3800.
    setProfitM(profitM, pm.element - exp.element)
    setTransactionsList(transactionsList, sortedList)
}
