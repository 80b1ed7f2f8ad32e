/*
 * Shows a grey text button that closes the loss confirmation by setting the shared flag to false.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun SalesInvoiceDismissButton(showLossConfirmation: MutableState<Boolean>) {
    // Remembered without keys, so the same lambda stays bound to the first state object passed in
    // across recompositions.
    val onClick = remember { { showLossConfirmation.value = false } }
    TextButton(onClick) { Text("বাতিল", color = Color.Gray) }
}
