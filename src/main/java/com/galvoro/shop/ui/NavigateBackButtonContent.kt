/*
 * Implements a @Composable () -> Unit, so an instance can be passed as a composable lambda.
 * Invoking it draws an icon button that calls the stored back callback.
 */
package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Suppress("FunctionName")
private class NavigateBackButtonContent(
    private val onNavigateBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onNavigateBack) {
            Icon(Icons.Default.ArrowBack, "ফিরে যান")
        }
    }
}
