/*
 * Wraps one Firestore listener so that disposing the effect removes it.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class ListenerDisposable(val listener: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() {
        listener.remove()
    }
}
