/*
 * Draws a filter button label at 16 sp, bold only while selectedFilter's value equals this
 * button's key, otherwise normal weight.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** [TextButton] content: selected label styling for [selectedFilter]. */
private class SelectedFilterButtonContent(
    private val label: String,
    private val key: String,
    private val selectedFilter: MutableState<String>
) {

    /**
     * Reading selectedFilter.value here subscribes this composable, so setting a new value
     * restyles every instance sharing that state.
     */
    @Composable
    fun invoke(textButtonScope: RowScope) {
        Text(
            text = label,
            fontSize = 16.sp,
            fontWeight = if (selectedFilter.value == key) {
                FontWeight.Bold
            } else {
                FontWeight.Normal
            }
        )
    }
}
