/*
 * Draws a type-filter button's label text. It uses the theme's primary colour when the shared
 * selected type equals this label's key, and onSurface otherwise.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class TypeButtonLabel(private val label: String, private val key: String, private val selectedType: MutableState<String>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
        label,
        color = if (selectedType.value == key) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
    )
    }
}
