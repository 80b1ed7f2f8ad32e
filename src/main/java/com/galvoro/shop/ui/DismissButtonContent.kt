package com.galvoro.shop.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.galvoro.shop.ui.staff.StaffViewModel

/**
 * Dismiss button whose only action is viewModel.dismissDeleteDialog; the wrapper holds no state.
 */
internal class DismissButtonContent(
    private val viewModel: StaffViewModel
) : Function2<Composer, Int, Unit> {
    private val content: @Composable () -> Unit = {
      TextButton(viewModel::dismissDeleteDialog) {
        Text(dismissButtonLabel)
      }
    }

    // Compiled composable lambdas take the composer and change flags as trailing parameters.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Composer, p2: Int) {
      (content as (Composer, Int) -> Unit)(p1, p2)
    }
}
