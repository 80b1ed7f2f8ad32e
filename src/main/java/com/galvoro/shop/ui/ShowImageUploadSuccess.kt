/*
 * Stores the parsed URL in the shared state first, then suspends on a success snackbar and returns
 * how it closed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

suspend fun showImageUploadSuccess(
    parsedUrl: String,
    snackbarHostState: SnackbarHostState,
    imageUrl: MutableState<String>
): SnackbarResult {
    imageUrl.value = parsedUrl
    return snackbarHostState.showSnackbar("ছবি আপলোড সফল হয়েছে")
}
