/*
 * Shows a back-arrow icon button tinted with the theme's onSurfaceVariant colour that calls the
 * given callback when tapped, with "Back" as its accessibility description.
 */
package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
internal fun NavigateBackIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        Icon(
            Icons.Outlined.ArrowBack,
            "Back",
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
