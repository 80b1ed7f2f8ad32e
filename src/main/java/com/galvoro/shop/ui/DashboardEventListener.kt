/*
 * Serves as a Firestore query listener for the dashboard. It passes each snapshot or error to
 * onDashboardSnapshot along with the coroutine scope, the start of today and the state holders
 * that function fills. Every event writes into the same state objects, so on-screen totals and
 * recent lists update in place while the listener stays registered.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot

import java.util.Date

import kotlinx.coroutines.CoroutineScope

/**
 * todayStart is fixed when the listener is built and does not move forward past midnight while it
 * is registered.
 */
class DashboardEventListener(
    private val scope: CoroutineScope,
    private val todayStart: Date,
    private val todaySales: MutableDoubleState,
    private val filteredTransactionsValue: MutableDoubleState,
    private val todayExpense: MutableDoubleState,
    private val todayReturnHandover: MutableDoubleState,
    private val monthlySales: MutableDoubleState,
    private val monthOrderCount: MutableIntState,
    private val activeRecent: MutableState<*>,
    private val completedRecent: MutableState<*>,
    private val pausedRecent: MutableState<*>,
    private val cancelledRecent: MutableState<*>,
) : EventListener<QuerySnapshot> {
  override fun onEvent(querySnapshot: QuerySnapshot?, firebaseFirestoreException: FirebaseFirestoreException?) {
    // Either argument may be null, and both are forwarded as received.
    onDashboardSnapshot(scope, todayStart, todaySales, filteredTransactionsValue, todayExpense,
        todayReturnHandover, monthlySales, monthOrderCount, activeRecent, completedRecent, pausedRecent,
        cancelledRecent, querySnapshot, firebaseFirestoreException)
  }
}
