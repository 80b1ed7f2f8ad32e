/*
 * Draws one row of a lazy list of Bluetooth devices: the caller passes a row index, the matching
 * device is looked up, and a ListItem shows DeviceHeadline and DeviceSupporting content for it,
 * followed by a divider. Taps go to a DeviceClickHandler built from the device, the preferences
 * and the three MutableStates this class holds.
 */
package com.galvoro.shop.ui

import android.bluetooth.BluetoothDevice
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * The three MutableStates come from the caller and are passed unchanged to each
 * DeviceClickHandler.
 */
class DeviceItemContent(
    private val items: List<BluetoothDevice>,
    private val prefs: SharedPreferences,
    private val printerAddressState: MutableState<String>,
    private val printerNameState: MutableState<String>,
    private val showBtDevicesState: MutableState<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // itemIndex must lie in 0 until items.size, or list indexing throws.
        val device = items[itemIndex]
        // The click handler is kept across recompositions until the device or prefs change.
        val onClick = remember(device, prefs) {
            DeviceClickHandler(
                device, prefs, printerAddressState, printerNameState, showBtDevicesState
            )
        }
        ListItem(
            headlineContent = DeviceHeadline(device),
            supportingContent = DeviceSupporting(device),
            modifier = Modifier.clickable(
                onClick = onClick
            )
        )
        // Every row gets a divider, the last one included.
        HorizontalDivider()
    }
}
