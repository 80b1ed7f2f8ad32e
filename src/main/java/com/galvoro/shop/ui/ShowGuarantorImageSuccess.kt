/*
 * Stores the uploaded guarantor image link in the shared state, then shows a fixed snackbar and
 * returns how it was dismissed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

internal suspend fun showGuarantorImageSuccess(
    finalUrl: String,
    snackbarHostState: SnackbarHostState,
    emiGuarantorImageUrl: MutableState<String>
): SnackbarResult {
    // The link is set before the snackbar because showSnackbar suspends until the message is
    // dismissed.
    emiGuarantorImageUrl.value = finalUrl
    return snackbarHostState.showSnackbar("গ্যারান্টার ছবি আপলোড সফল")
}
