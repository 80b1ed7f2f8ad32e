/*
 * Shows one fixed snackbar message, suspending until it closes, and returns that outcome.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

suspend fun showGuarantorImageUploadFailed(snackbarHostState: SnackbarHostState): SnackbarResult {
  return snackbarHostState.showSnackbar("ছবি আপলোড ব্যর্থ হয়েছে")
}
