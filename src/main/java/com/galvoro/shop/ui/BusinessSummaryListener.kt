/*
 * Adapts a Firestore query snapshot listener to onSummarySnapshotEvent. It captures the coroutine
 * scope, the totals holders, the transaction list and the loading flag, then forwards them
 * together with each event it receives.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.EventListener
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.CoroutineScope

internal class BusinessSummaryListener(
    private val scope: CoroutineScope,
    private val salesM: MutableLongState,
    private val purchaseM: MutableLongState,
    private val paymentInM: MutableLongState,
    private val paymentOutM: MutableLongState,
    private val creditSalesM: MutableLongState,
    private val discountM: MutableLongState,
    private val expM: MutableLongState,
    private val profitM: MutableLongState,
    private val transactionsList: MutableState<*>,
    private val loading: MutableState<*>
) : EventListener<QuerySnapshot> {
    /**
     * Snapshot and error are forwarded without any null check, so handling of missing data and
     * failures rests with onSummarySnapshotEvent.
     */
    override fun onEvent(value: QuerySnapshot?, error: FirebaseFirestoreException?) {
        onSummarySnapshotEvent(
            scope,
            salesM,
            purchaseM,
            paymentInM,
            paymentOutM,
            creditSalesM,
            discountM,
            expM,
            profitM,
            transactionsList,
            loading,
            value,
            error
        )
    }
}
