/*
 * Shows a small white calendar icon button. Tapping it only sets the shared showDatePicker flag to
 * true, and nothing here sets it back to false.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class PartyAddScreenDatePickerButton(
    private val showDatePicker: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = { showDatePicker.value = true }) {
            Icon(Icons.Default.DateRange, null, tint = Color.White, modifier = Modifier.size(16.dp))
        }
    }
}
