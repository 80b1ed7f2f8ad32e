/*
 * Tears down a dashboard's live sync when the effect is disposed. It removes the shop, optional
 * user and sync Firestore listeners, then unregisters the connectivity callback, so no snapshot or
 * network event arrives afterwards.
 */
package com.galvoro.shop.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration

class DashboardSyncDisposable(
    val shopListener: ListenerRegistration,
    val userListener: ListenerRegistration?,
    val syncListener: ListenerRegistration,
    val cm: ConnectivityManager,
    val networkCallback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        shopListener.remove()
        // Null when no user is signed in, so no user listener was attached.
        userListener?.remove()
        syncListener.remove()
        cm.unregisterNetworkCallback(networkCallback)
    }
}
