package com.galvoro.shop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun ConfirmSaleLossButton(
    saveTransaction: (printReceipt: Boolean) -> Unit,
    showLossConfirmation: MutableState<Boolean>
) {
    // Saves without printing a receipt. The flag stays set, so the save knows the loss is
    // accepted; the prompt hides while the save runs.
    Button(
        onClick = {
            saveTransaction(false)
        }
    ) { Text("বিক্রি করুন") }
}
