package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

// আপলোড সফল হলে ছবির URL রেখে স্ন্যাকবার দেখায়
suspend fun showUploadResultSnackbar(
    finalUrl: String,
    snackbarHostState: SnackbarHostState,
    emiCustomerImageUrl: MutableState<String?>
): SnackbarResult {
    // The URL is stored before the snackbar appears, because showSnackbar suspends until the
    // message is dismissed.
    emiCustomerImageUrl.value = finalUrl
    return snackbarHostState.showSnackbar("গ্রাহক ছবি আপলোড সফল")
}
