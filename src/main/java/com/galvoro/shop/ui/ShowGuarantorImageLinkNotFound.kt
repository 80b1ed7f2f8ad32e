/*
 * Shows one fixed snackbar message and returns how the snackbar was closed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

suspend fun showGuarantorImageLinkNotFound(snackbarHostState: SnackbarHostState): SnackbarResult {
  // Suspends until the snackbar is dismissed or its action is taken.
  return snackbarHostState.showSnackbar("API থেকে সঠিক লিংক পাওয়া যায়নি")
}
