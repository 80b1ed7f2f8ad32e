/*
 * Holds a back-navigation callback and, when invoked from a composable, draws an icon button
 * showing the auto-mirrored back arrow that runs the callback on click.
 */
package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class NavigateBackButton(private val onNavigateBack: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(
            onClick = onNavigateBack,
            content = {
                Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
        )
    }
}
