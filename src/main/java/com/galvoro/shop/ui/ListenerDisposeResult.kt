package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

/**
 * Removes the Firestore listener when the effect leaves composition or its keys change. No further
 * snapshots are then delivered.
 */
class ListenerDisposeResult(private val listener: ListenerRegistration) : DisposableEffectResult {
    override fun dispose() { listener.remove() }
}
