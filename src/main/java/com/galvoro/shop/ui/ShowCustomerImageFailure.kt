/*
 * Shows a snackbar reporting a failed image upload and returns its result once dismissed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

internal suspend fun showCustomerImageFailure(
    snackbarHostState: SnackbarHostState,
): SnackbarResult {
    return snackbarHostState.showSnackbar("ছবি আপলোড ব্যর্থ")
}
