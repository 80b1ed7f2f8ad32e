/*
 * Renders a row-scoped delete icon button that empties the shared cart quantity map when it is
 * tapped.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * The map is snapshot state, so clearing it here makes composables that read it recompose without
 * any callback to the caller.
 */
@Composable
internal fun RowScope.QuickPOSClearCartIcon(cartQtyByProductId: SnapshotStateMap<String, Int>) {
    // The click handler is remembered once and empties the whole cart
    IconButton(onClick = remember { { cartQtyByProductId.clear() } }, content = {
        Icon(Icons.Default.Delete, contentDescription = "Clear")
    })
}
