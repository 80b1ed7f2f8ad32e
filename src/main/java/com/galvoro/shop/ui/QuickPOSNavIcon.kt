/*
 * A back-arrow icon button that passes its click straight to the caller's navigation callback and
 * keeps no state of its own.
 */
package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun QuickPOSNavIcon(onNavigateBack: () -> Unit) {
    // The auto-mirrored arrow flips direction in right-to-left layouts.
    IconButton(onClick = onNavigateBack, content = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    })
}
