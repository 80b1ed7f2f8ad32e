/*
 * Draws a full-width row of two equal-width buttons that both call saveTransaction, the outlined
 * one with true and the filled one with false. Both read the shared submitting state, so while it
 * is true neither button can be pressed. The filled button's label also gets that state. Callers
 * use the class like a composable function through invoke.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Never writes submitting, so whoever owns that state must set and clear it around the save.
 */
internal class SalesInvoiceActionRow(
    private val saveTransaction: (Boolean) -> Unit,
    private val submitting: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = { saveTransaction(true) },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = !submitting.value,
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            ) {
                SalesInvoiceCrownLabel(
                    crownColor = Color(0xFFFFCC00),
                )
            }
            Button(
                onClick = { saveTransaction(false) },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                enabled = !submitting.value,
                shape = RoundedCornerShape(8.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                ),
            ) {
                // Gets the state object rather than its value, so the label reads changes itself.
                SalesInvoiceSaveLabel(submitting = submitting)
            }
        }
    }
}
