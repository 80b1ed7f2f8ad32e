/*
 * Renders the password dialog's cancel button, which asks the view model to dismiss the dialog.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.galvoro.shop.ui.staff.StaffUiState
import com.galvoro.shop.ui.staff.StaffViewModel

internal class DismissPasswordButton(private val viewModel: StaffViewModel, private val uiState: State<StaffUiState>) {
    @Composable
    public operator fun invoke() {
        // Disabled while an action is loading, so the dialog cannot be dismissed mid-action.
        TextButton(onClick = { viewModel.dismissPasswordDialog() }, enabled = !uiState.value.isActionLoading) {
            Text("বাতিল")
        }
    }
}
