/*
 * Renders a date filter chip's label at 16 sp, bolding it whenever the shared dateFilter state
 * holds this chip's key.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** [TextButton] content for date filter chips — selected label bold for [dateFilter]. */
private class DateFilterButtonContent(
    private val label: String,
    private val key: String,
    private val dateFilter: MutableState<String>
) {

    /**
     * Because dateFilter is a MutableState read during composition, changing its value recomposes
     * this text with the new weight.
     */
    @Composable
    fun invoke(textButtonScope: RowScope) {
        Text(
            text = label,
            fontSize = 16.sp,
            fontWeight = if (dateFilter.value == key) {
                FontWeight.Bold
            } else {
                FontWeight.Normal
            }
        )
    }
}
