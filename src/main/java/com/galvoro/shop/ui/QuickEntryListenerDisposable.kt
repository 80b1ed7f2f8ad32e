/*
 * Ties a Firestore listener to a Compose DisposableEffect, removing the listener when the effect
 * is disposed.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

private class QuickEntryListenerDisposable(private val listener: ListenerRegistration) :
    DisposableEffectResult {
    override fun dispose() {
        listener.remove()
    }
}
