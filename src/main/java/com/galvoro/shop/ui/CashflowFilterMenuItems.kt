/*
 * Adds two entries to an enclosing dropdown menu's column. Picking one writes its lowercase key,
 * "daily" or "monthly", into the shared filter state and sets the menu-visibility state to false,
 * which closes the menu.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ColumnScope.CashflowFilterMenuItems(cashflowFilter: MutableState<String>, showCashflowMenu: MutableState<Boolean>) {
    DropdownMenuItem(
        text = { Text("Daily") },
        onClick = {
            cashflowFilter.value = "daily"
            showCashflowMenu.value = false
        }
    )
    DropdownMenuItem(
        text = { Text("Monthly") },
        onClick = {
            cashflowFilter.value = "monthly"
            showCashflowMenu.value = false
        }
    )
}
