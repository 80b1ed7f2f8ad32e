package com.galvoro.shop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
internal fun SalesInvoiceSaveButton(
    saveTransaction: (Boolean) -> Unit,
    showLossConfirmation: MutableState<Boolean>
) {
    // Saves with false and leaves the flag set, which the save reads as the loss accepted; the
    // dialog hides while the save runs. The lambda is rebuilt only when saveTransaction changes.
    val onClick = remember(saveTransaction) { { saveTransaction(false) } }
    Button(
        onClick = onClick
    ) {
        Text("সেভ করুন")
    }
}
