/*
 * Back-arrow icon button that calls onNavigateBack on click; the icon has no content description.
 */
package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun NavigateBackIconButton(
    onNavigateBack: () -> Unit
) {
    IconButton(onClick = onNavigateBack) { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
}
