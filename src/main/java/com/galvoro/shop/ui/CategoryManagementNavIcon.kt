/*
 * Wraps a back-navigation callback in a composable arrow icon button, and every tap calls that
 * callback directly.
 */
package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import kotlin.Unit

internal class CategoryManagementNavIcon(private val onNavigateBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onNavigateBack) {
            Icon(Icons.Default.ArrowBack, "Back")
        }
    }
}
