/*
 * Stores the uploaded image URL in shared state first, then shows a success snackbar and returns
 * how it closed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

internal suspend fun showCustomerImageSuccess(
    finalUrl: String,
    snackbarHostState: SnackbarHostState,
    emiCustomerImageUrl: MutableState<String>,
): SnackbarResult {
    // Set before the suspending snackbar call, so the URL is in place while the message shows.
    emiCustomerImageUrl.value = finalUrl
    return snackbarHostState.showSnackbar("গ্রাহক ছবি আপলোড সফল")
}
