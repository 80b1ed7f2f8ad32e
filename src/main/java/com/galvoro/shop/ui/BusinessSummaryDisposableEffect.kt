/*
 * Wraps the summary state holders and a coroutine scope into a one-argument function object that
 * can serve as a disposable effect body. Invoking it casts the argument to DisposableEffectScope.
 * It then passes that scope, with every captured holder in constructor order, to
 * disposableSummaryEffect and returns that call's result unchanged.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Holders are kept by reference, so writes made through them reach the same state objects the
 * caller passed in.
 */
internal class BusinessSummaryDisposableEffect(
    private val items: List<*>,
    private val transactionsList: MutableState<*>,
    private val countState: MutableIntState,
    private val stateB: MutableState<*>,
    private val scope: CoroutineScope,
    private val cashInHand: MutableLongState,
    private val bankBalance: MutableLongState,
    private val stockVal: MutableLongState,
    private val dueNonEmi: MutableLongState,
    private val emiDue: MutableLongState,
    private val salesM: MutableLongState,
    private val purchaseM: MutableLongState,
    private val expM: MutableLongState,
    private val paymentInM: MutableLongState,
    private val paymentOutM: MutableLongState,
    private val discountM: MutableLongState,
    private val creditSalesM: MutableLongState,
    private val totalPayable: MutableLongState,
    private val profitM: MutableLongState,
    private val loading: MutableState<*>
) : (Any?) -> Any? {
    override fun invoke(effectScope: Any?): Any? {
        // The cast throws if the argument is null or of any other type, so this must only be
        // invoked with a DisposableEffectScope.
        return disposableSummaryEffect(
            items,
            transactionsList,
            countState,
            stateB,
            scope,
            cashInHand,
            bankBalance,
            stockVal,
            dueNonEmi,
            emiDue,
            salesM,
            purchaseM,
            expM,
            paymentInM,
            paymentOutM,
            discountM,
            creditSalesM,
            totalPayable,
            profitM,
            loading,
            effectScope as DisposableEffectScope
        )
    }
}
