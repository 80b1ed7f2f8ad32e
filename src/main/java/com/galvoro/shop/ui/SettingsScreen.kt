/*
 * Lets the user pick a Bluetooth printer from the paired devices and toggle the thermal and
 * POS-terminal flags, storing each choice in "pos_prefs" at once. Each state starts from its
 * stored value, and every change writes both the state and the preference, so the screen and later
 * readers agree. Choosing a printer passes a permission check, then fills and shows the device
 * list. DeviceClickHandler stores the tapped device and closes the list.
 */
package com.galvoro.shop.ui

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ListItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.BluetoothPrintHelper

/** The printer settings that utils/PrintHelper.kt reads, and the owner's POS-terminal flag, in "pos_prefs". */
@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered, so the preferences object is fetched once rather than on every recomposition.
    val prefs = remember { context.getSharedPreferences("pos_prefs", Context.MODE_PRIVATE) }
    // Read once when the screen enters composition. Later edits update state and preferences
    // together.
    val thermalMode = remember { mutableStateOf(prefs.getBoolean("thermal_mode", false)) }
    val printerAddressState = remember { mutableStateOf(prefs.getString("printer_address", "") ?: "") }
    val printerNameState = remember { mutableStateOf(prefs.getString("printer_name", "") ?: "") }
    val showBtDevicesState = remember { mutableStateOf(false) }
    val officialTerminal = remember { mutableStateOf(prefs.getBoolean("is_official_pos_terminal", false)) }
    val devices = remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    // Reads the paired devices fresh on each open, then shows the list.
    val showDevices = { devices.value = BluetoothPrintHelper.getPairedDevices(context); showBtDevicesState.value = true }
    // Android 12 and later ask for BLUETOOTH_CONNECT before the paired devices can be read.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { if (it) showDevices() }

    Scaffold(topBar = { TopAppBar(title = { Text("সিস্টেম সেটিংস") }, navigationIcon = { NavigateBackButton(onBack)() }) }) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding)) {
            item {
                ListItem(
                    headlineContent = { Text("প্রিন্টার") },
                    supportingContent = { Text(printerNameState.value) },
                    modifier = Modifier.clickable {
                        // Below Android 12 no runtime grant is needed, so the list opens directly.
                        // After a denial nothing opens, because the launcher callback acts only on
                        // a grant.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                            ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                        ) permission.launch(Manifest.permission.BLUETOOTH_CONNECT) else showDevices()
                    }
                )
            }
            // Device rows are items of the same list, shown only while it is open.
            if (showBtDevicesState.value) {
                items(devices.value.size) { i ->
                    DeviceItemContent(devices.value, prefs, printerAddressState, printerNameState, showBtDevicesState)(this, i)
                }
            }
            item { PrefSwitch("থার্মাল প্রিন্টার", "thermal_mode", thermalMode, prefs) }
            // Only the owner role sees the terminal switch, and for other roles the stored flag is
            // left as it is.
            if (ShopSession.role == "owner") {
                item { PrefSwitch("অফিসিয়াল POS টার্মিনাল", "is_official_pos_terminal", officialTerminal, prefs) }
            }
        }
    }
}

/**
 * Updates the state first so the switch moves at once, then stores the value with apply, which
 * writes in the background.
 */
@Composable
private fun PrefSwitch(title: String, key: String, state: MutableState<Boolean>, prefs: SharedPreferences) {
    ListItem(
        headlineContent = { Text(title) },
        trailingContent = { Switch(state.value, { state.value = it; prefs.edit().putBoolean(key, it).apply() }) }
    )
}

/** Stores the tapped device as the printer and closes the list. */
internal fun DeviceClickHandler(
    device: BluetoothDevice,
    prefs: SharedPreferences,
    printerAddressState: MutableState<String>,
    printerNameState: MutableState<String>,
    showBtDevicesState: MutableState<Boolean>,
): () -> Unit = {
    val name = device.name ?: device.address
    prefs.edit().putString("printer_address", device.address).putString("printer_name", name).apply()
    printerAddressState.value = device.address
    printerNameState.value = name
    showBtDevicesState.value = false
}

/**
 * An unnamed device shows its address, the same fallback DeviceClickHandler stores as the name.
 */
internal fun DeviceHeadline(device: BluetoothDevice): @Composable () -> Unit = { Text(device.name ?: device.address) }

/**
 * The address is shown under every device, so devices with the same name can be told apart.
 */
internal fun DeviceSupporting(device: BluetoothDevice): @Composable () -> Unit = { Text(device.address) }
