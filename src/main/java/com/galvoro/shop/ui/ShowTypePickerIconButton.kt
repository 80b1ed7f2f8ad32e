/*
 * List-icon button, usable only within a RowScope, that sets the shared showTypePicker flag to
 * true; resetting it to false is left to whoever holds that state.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ShowTypePickerIconButton(
    showTypePicker: MutableState<Boolean>
) {
    IconButton(onClick = { showTypePicker.value = true }) { Icon(Icons.Filled.List, contentDescription = null) }
}
