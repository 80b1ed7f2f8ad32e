package com.galvoro.shop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
private fun SalesInvoiceSaveButton(
    saveTransaction: (Boolean) -> Unit,
    showLossConfirmation: MutableState<Boolean>
) {
    // Hides the loss dialog, then saves with false. The lambda is rebuilt only when
    // saveTransaction changes.
    val onClick = remember(saveTransaction) { { showLossConfirmation.value = false; saveTransaction(false) } }
    Button(
        onClick = onClick
    ) {
        Text("সেভ করুন")
    }
}
