/*
 * Mirrors network availability into a Compose boolean state. Any onLost sets it false, even if
 * another network remains.
 */
package com.galvoro.shop.ui

import android.net.ConnectivityManager
import android.net.Network

import androidx.compose.runtime.MutableState

internal class DashboardNetworkCallback
    internal constructor(
    private val isOnlineState: MutableState<Boolean>,
) : ConnectivityManager.NetworkCallback() {
  override fun onAvailable(network: Network) {
    setIsOnline(isOnlineState, true)
  }

  override fun onLost(network: Network) {
    setIsOnline(isOnlineState, false)
  }
}
