/*
 * Renders a text button that closes the confirmation dialog by setting the shared dialog flag to
 * false.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun CancelDialogButton(showConfirmDialog: MutableState<Boolean>) {
    val onClick = remember { { showConfirmDialog.value = false } }
    TextButton(onClick = onClick) { Text("বাতিল") }
}
