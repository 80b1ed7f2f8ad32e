package com.galvoro.shop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.galvoro.shop.ui.staff.StaffViewModel

/**
 * Confirm button that calls viewModel.confirmDelete; the error colour marks the action as
 * destructive, and onError keeps the label readable on it.
 */
internal class DeleteButtonContent(
    private val viewModel: StaffViewModel
) : Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
      Button(viewModel::confirmDelete, colors = ButtonDefaults.buttonColors(MaterialTheme.colorScheme.error)) {
        Text(deleteButtonLabel, color = MaterialTheme.colorScheme.onError)
      }
    }

    // Compiled composable lambdas take the composer and change flags as trailing parameters.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Composer, p2: Int) {
      (content as (Composer, Int) -> Unit)(p1, p2)
    }
}
