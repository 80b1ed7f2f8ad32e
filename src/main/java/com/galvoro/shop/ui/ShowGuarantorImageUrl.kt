package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

suspend fun showGuarantorImageUrl(
    finalUrl: String,
    snackbarHostState: SnackbarHostState,
    emiGuarantorImageUrl: MutableState<String>
) = run {
    // The URL is stored first, because showSnackbar suspends until the message is dismissed.
    emiGuarantorImageUrl.value = finalUrl
    snackbarHostState.showSnackbar("গ্যারান্টার ছবি আপলোড সফল")
}
