/*
 * Wraps a back-arrow IconButton in a class so a fixed back callback can be stored and drawn later
 * as a composable.
 */
package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Composable wrapper for the top bar's navigationIcon
 */
internal class PartyAddScreenNavIcon(
    private val onNavigateBack: () -> Unit
) {
    /**
     * Clicking calls onNavigateBack; the icon has no content description.
     */
    @Composable
    operator fun invoke() = IconButton(onClick = onNavigateBack) { Icon(Icons.Default.ArrowBack, null) }
}
