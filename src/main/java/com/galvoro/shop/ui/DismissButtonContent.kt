/*
 * Renders a plain text button that calls the view model's dismissDeleteDialog when clicked,
 * holding the view model so invoke takes no arguments.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

import com.galvoro.shop.ui.staff.StaffViewModel

internal class DismissButtonContent(
    private val viewModel: StaffViewModel
) {
    @Composable
    operator fun invoke() {
      TextButton(viewModel::dismissDeleteDialog) {
        Text(dismissButtonLabel)
      }
    }
}

private const val dismissButtonLabel = "ยกเลิก"
