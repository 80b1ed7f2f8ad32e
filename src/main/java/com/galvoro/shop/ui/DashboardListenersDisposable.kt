package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class DashboardListenersDisposable(
    val productListener: ListenerRegistration,
    val monthlyTransactionsListener: ListenerRegistration,
    val recentTransactionsListener: ListenerRegistration,
    val activityListener: ListenerRegistration,
    val cashflowListener: ListenerRegistration,
    val salesListener: ListenerRegistration,
    val expenseListener: ListenerRegistration
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, detaching all seven Firestore
     * listeners so no snapshots arrive afterwards.
     */
    override fun dispose() {
        productListener.remove()
        monthlyTransactionsListener.remove()
        recentTransactionsListener.remove()
        activityListener.remove()
        cashflowListener.remove()
        salesListener.remove()
        expenseListener.remove()
    }
}
