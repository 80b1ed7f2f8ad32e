/*
 * Reports a failed party image upload by showing a fixed prefix and the exception's message, then
 * returns how the snackbar ended.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult

/**
 * Suspends until the snackbar closes; a null exception message shows as the text "null".
 */
internal suspend fun showPartyImageUploadError(
    snackbarHostState: SnackbarHostState,
    e: Exception
): SnackbarResult {
    return snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
}
