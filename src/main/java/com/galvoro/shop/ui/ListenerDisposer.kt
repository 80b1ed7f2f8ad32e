package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult

import com.google.firebase.firestore.ListenerRegistration

private class ListenerDisposer(
    private val listener: ListenerRegistration
) : DisposableEffectResult {
    /**
     * Removes the Firestore listener when the effect is disposed, stopping its updates.
     */
    override fun dispose() {
        listener.remove()
    }
}
