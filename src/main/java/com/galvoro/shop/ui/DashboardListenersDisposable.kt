package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class DashboardListenersDisposable(
    val productListener: ListenerRegistration,
    val monthlyTransactionsListener: ListenerRegistration
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, detaching both Firestore
     * listeners so no snapshots arrive afterwards.
     */
    override fun dispose() {
        productListener.remove()
        monthlyTransactionsListener.remove()
    }
}
