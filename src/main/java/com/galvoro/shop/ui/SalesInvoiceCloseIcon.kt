/*
 * Draws a white close icon button whose tap calls onNavigateBack. The caller decides what going
 * back means.
 */
package com.galvoro.shop.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
internal fun SalesInvoiceCloseIcon(onNavigateBack: () -> Unit) {
    IconButton(onClick = onNavigateBack) {
        // The Bengali content description is what screen readers announce for this button.
        Icon(
            Icons.Default.Close,
            contentDescription = "বাতিল",
            tint = Color.White
        )
    }
}
