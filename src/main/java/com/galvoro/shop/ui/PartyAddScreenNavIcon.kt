package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Standalone Composable Lambda wrapper for navigationIcon
 */
internal class PartyAddScreenNavIcon(
    private val onNavigateBack: () -> Unit
) {
    /**
     * Back button with no content description; a click only calls onNavigateBack.
     */
    @Composable
    operator fun invoke() = IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, null) }
}
