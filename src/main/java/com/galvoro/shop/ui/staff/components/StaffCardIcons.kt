/*
 * Holds StaffCard's edit and delete icons as composable lambdas, created once with the object so
 * every card draws the same pair. Each lambda reads the theme colours when it is drawn, so both
 * icons follow the current colour scheme.
 */
package com.galvoro.shop.ui.staff.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Internal, so only code in this module can use these icons; StaffCard is the caller shown here.
 */
internal object StaffCardIcons {
    /**
     * The faded onSurfaceVariant tint keeps edit quieter than the error-tinted delete icon beside
     * it.
     */
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Edit",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
        )
    }

    /**
     * Error tint marks delete as destructive; the 18dp size and 0.7 alpha match the edit icon.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Delete",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
        )
    }
}
