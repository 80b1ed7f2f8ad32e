/*
 * Renders a text button that closes the loss confirmation prompt by setting the shared flag it
 * receives to false.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ConfirmSaleCancelButton(showLossConfirmation: MutableState<Boolean>) {
    TextButton(onClick = { showLossConfirmation.value = false }) { Text("বাতিল") }
}
