/*
 * Shows a fixed Bengali message in the snackbar, suspending until it is dismissed, then returns
 * the result.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

internal suspend fun showGuarantorImageFailure(snackbarHostState: SnackbarHostState): SnackbarResult =
    snackbarHostState.showSnackbar("ছবি আপলোড ব্যর্থ")
