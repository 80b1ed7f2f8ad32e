/*
 * Shows an info icon button that opens the sale info dialog by setting the shared flag to true.
 * The button only ever sets the flag, so closing the dialog is left to the owner of that state.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ConfirmSaleInfoButton(showInfoDialog: MutableState<Boolean>) {
    IconButton(onClick = { showInfoDialog.value = true }) {
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = "Sale Info",
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}
