package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

/**
 * Lets a DisposableEffect remove the Firestore listener when it leaves composition.
 */
private class ListenerRegistrationDisposable(
    private val listener: ListenerRegistration
) : DisposableEffectResult {
    override fun dispose() {
        listener.remove()
    }
}
