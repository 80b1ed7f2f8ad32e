/*
 * Suspends on a snackbar reporting a failed image upload and returns how it was dismissed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

suspend fun showUploadFailed(snackbarHostState: SnackbarHostState): SnackbarResult {
    return snackbarHostState.showSnackbar("ছবি আপলোড ব্যর্থ হয়েছে")
}
