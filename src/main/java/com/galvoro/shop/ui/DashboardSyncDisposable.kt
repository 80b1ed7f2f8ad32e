package com.galvoro.shop.ui

import android.net.ConnectivityManager
import androidx.compose.runtime.DisposableEffectResult
import com.google.firebase.firestore.ListenerRegistration
import kotlin.jvm.internal.Ref

class DashboardSyncDisposable(
    val shopListener: ListenerRegistration,
    val userListener: Ref.ObjectRef<ListenerRegistration?>,
    val syncListener: ListenerRegistration,
    val cm: ConnectivityManager,
    val networkCallback: ConnectivityManager.NetworkCallback
) : DisposableEffectResult {
    override fun dispose() {
        shopListener.remove()
        // Held in a Ref so it can be replaced after construction; the current registration is
        // removed, and null means none attached.
        userListener.element?.remove()
        syncListener.remove()
        // The callback must still be registered here, or this call throws.
        cm.unregisterNetworkCallback(networkCallback)
    }
}
