/*
 * Wraps two Firestore listener registrations as the result of a Compose disposable effect, so one
 * `dispose` call removes both.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

class ProductTxListenersDisposer(
    private val productListener: ListenerRegistration,
    private val transactionsListener: ListenerRegistration,
) : DisposableEffectResult {
    /**
     * Removes both listeners together when the effect is disposed.
     */
    override fun dispose() { productListener.remove(); transactionsListener.remove() }
}
