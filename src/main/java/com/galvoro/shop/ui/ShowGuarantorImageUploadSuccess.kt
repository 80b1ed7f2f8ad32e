/*
 * Stores the parsed URL in shared Compose state, then shows a fixed success snackbar.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

suspend fun showGuarantorImageUploadSuccess(
  snackbarHostState: SnackbarHostState,
  guarantorImageUrl: MutableState<String>,
  parsedUrl: String
): SnackbarResult {
  // Set first, because showSnackbar suspends until the message is dismissed.
  guarantorImageUrl.value = parsedUrl
  return snackbarHostState.showSnackbar("গ্যারান্টারের ছবি আপলোড সফল হয়েছে")
}
