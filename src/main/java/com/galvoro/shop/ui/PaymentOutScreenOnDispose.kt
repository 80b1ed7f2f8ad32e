/*
 * Removes the wrapped Firestore listener registration when Compose disposes the effect that
 * returned this object.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class PaymentOutScreenOnDispose(private val listener: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() { 
        listener.remove() 
    }
}
