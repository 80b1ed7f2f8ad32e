/*
 * One-line setters that each write a value straight into the state holder they are given, so
 * dashboard and summary code can assign each figure through a named call. They do no checking or
 * conversion. Any composable reading that state sees the new value through the normal Compose
 * state write.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

internal fun setStockVal(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setCashInHand(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setBankBalance(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setDueNonEmi(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setEmiDue(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setSalesM(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setPurchaseM(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setPaymentInM(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setPaymentOutM(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setCreditSalesM(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setDiscountM(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setExpM(state: MutableLongState, value: Long) { state.longValue = value }
internal fun setProfitM(state: MutableLongState, value: Long) { state.longValue = value }
/**
 * Replaces the whole list reference rather than changing the existing list in place.
 */
internal fun setTransactionsList(state: MutableState<List<Map<String, Any>>>, value: List<Map<String, Any>>) { state.value = value }
