package com.galvoro.shop.ui

import com.google.firebase.firestore.ListenerRegistration

/**
 * Removes the Firestore listener when the effect leaves composition or restarts.
 */
class AllTransactionsReportScreenDisposable62(
    private val listener: ListenerRegistration
): androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() = listener.remove()
}
