package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class ListenerRegistrationDisposable(
    private val listener: ListenerRegistration
) : DisposableEffectResult {
    /**
     * Removing the registration stops snapshot callbacks once the effect leaves composition.
     */
    override fun dispose() {
        listener.remove()
    }
}
