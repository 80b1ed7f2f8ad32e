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
    // Hides the loss prompt first, then saves without printing a receipt.
    Button(
        onClick = {
            showLossConfirmation.value = false
            saveTransaction(false)
        }
    ) { Text("বিক্রি করুন") }
}
