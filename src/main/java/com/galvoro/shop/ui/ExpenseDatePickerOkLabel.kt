/*
 * Renders the bold "OK" label for a date picker's confirm button in the given expense colour, as
 * an object called with the button's RowScope.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class ExpenseDatePickerOkLabel(
    private val expenseColor: Color,
) {
    @Composable
    operator fun invoke(textButton: RowScope) {
        Text(
            text = "OK",
            color = expenseColor,
            fontWeight = FontWeight.Bold
        )
    }
}
