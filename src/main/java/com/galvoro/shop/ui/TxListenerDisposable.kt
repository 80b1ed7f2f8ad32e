/*
 * Adapts a Firestore ListenerRegistration to a DisposableEffectResult so leaving composition
 * removes the listener.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class TxListenerDisposable(private val txListener: ListenerRegistration) : DisposableEffectResult { override fun dispose() = txListener.remove() }
