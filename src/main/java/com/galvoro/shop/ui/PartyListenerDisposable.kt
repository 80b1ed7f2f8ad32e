/*
 * Adapts a Firestore listener registration into a Compose disposable result, so disposing the
 * effect removes that listener.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class PartyListenerDisposable(private val listener: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() {
        listener.remove()
    }
}
