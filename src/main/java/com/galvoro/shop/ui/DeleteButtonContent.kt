/*
 * Renders a destructive button in the error colour that calls the view model's confirmDelete when
 * clicked, so invoke needs no arguments.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.galvoro.shop.ui.staff.StaffViewModel

internal class DeleteButtonContent(
    private val viewModel: StaffViewModel
) {
    @Composable
    operator fun invoke() {
      Button(viewModel::confirmDelete, colors = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error)) {
        Text(deleteButtonLabel, color = MaterialTheme.colorScheme.onError)
      }
    }
}

/**
 * Kept private at file level so only this button uses the label.
 */
private const val deleteButtonLabel = "ลบ"
