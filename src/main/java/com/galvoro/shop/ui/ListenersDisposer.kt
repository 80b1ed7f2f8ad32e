/*
 * Removes two Firestore listener registrations, customer first and then supplier, when the Compose
 * effect that returned this result is disposed.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class ListenersDisposer(
    private val customerListener: ListenerRegistration,
    private val supplierListener: ListenerRegistration
) : DisposableEffectResult {
    override fun dispose() {
        customerListener.remove()
        supplierListener.remove()
    }
}
