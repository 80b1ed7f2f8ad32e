/*
 * Shows a snackbar made of a fixed prefix and the exception's message.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

suspend fun showGuarantorImageUploadError(
  snackbarHostState: SnackbarHostState,
  e: Exception
): SnackbarResult {
  // A null exception message is interpolated as the literal text null.
  return snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
}
