package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

class ProductTxListenersDisposer(
    private val pl: ListenerRegistration,
    private val tl: ListenerRegistration,
) : DisposableEffectResult {
    /**
     * Removes both listeners together when the effect is disposed.
     */
    override fun dispose() { pl.remove(); tl.remove() }
}
