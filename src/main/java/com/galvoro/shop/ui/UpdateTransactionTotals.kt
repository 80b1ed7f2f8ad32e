/*
 * Publishes the accumulated transaction totals and the sorted list to Compose state, writing one
 * holder per total.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

fun updateTransactionTotals(
    sales: Ref.LongRef,
    purchases: Ref.LongRef,
    payIn: Ref.LongRef,
    payOut: Ref.LongRef,
    creditSales: Ref.LongRef,
    discounts: Ref.LongRef,
    expenses: Ref.LongRef,
    profit: Ref.LongRef,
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
    // The refs are only read here and never reset, so clearing them between runs is up to the
    // caller.
    setSalesM(salesM, sales.element)
    setPurchaseM(purchaseM, purchases.element)
    setPaymentInM(paymentInM, payIn.element)
    setPaymentOutM(paymentOutM, payOut.element)
    setCreditSalesM(creditSalesM, creditSales.element)
    setDiscountM(discountM, discounts.element)
    setExpM(expM, expenses.element)
    // Profit is stored net of expenses. For example, profit 5000 and expenses 1200 store 3800.
    setProfitM(profitM, profit.element - expenses.element)
    // The list is stored as received, so its order is whatever order the caller sorted it into.
    setTransactionsList(transactionsList, sortedList)
}
