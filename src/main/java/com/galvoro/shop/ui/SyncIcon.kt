/*
 * Draws a 24 dp sync-status icon. The caller chooses the vector, the tint and the base modifier,
 * and the fixed size is chained after the caller's modifier.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun SyncIcon(syncIcon: ImageVector, syncModifier: Modifier, syncColor: Color) {
    Icon(
        imageVector = syncIcon,
        contentDescription = "Sync Status",
        modifier = syncModifier.size(24.dp),
        tint = syncColor
    )
}
