/*
 * Wraps a Firestore listener registration as the result a DisposableEffect returns, so leaving the
 * effect stops the snapshot updates.
 */
package com.galvoro.shop.ui

import com.google.firebase.firestore.ListenerRegistration
import androidx.compose.runtime.DisposableEffectResult

/**
 * Removes the Firestore listener when the effect leaves composition or restarts.
 */
class TransactionsListenerDisposable(
    private val listener: ListenerRegistration
): DisposableEffectResult {
    override fun dispose() = listener.remove()
}
