/*
 * Wraps a back-navigation callback as a composable back-arrow icon button that calls the callback
 * when clicked.
 */
package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

class NavigationIconContent(private val onNavigateBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        // The string is the icon's accessibility content description.
        IconButton(onClick = onNavigateBack) { Icon(Icons.Outlined.ArrowBack, "ফিরে যান") }
    }
}
