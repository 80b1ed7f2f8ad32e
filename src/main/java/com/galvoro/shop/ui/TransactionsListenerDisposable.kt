package com.galvoro.shop.ui

import com.google.firebase.firestore.ListenerRegistration

/**
 * Removes the Firestore listener when the effect leaves composition or restarts.
 */
class TransactionsListenerDisposable(
    private val listener: ListenerRegistration
): androidx.compose.runtime.DisposableEffectResult {
    override fun dispose() = listener.remove()
}
