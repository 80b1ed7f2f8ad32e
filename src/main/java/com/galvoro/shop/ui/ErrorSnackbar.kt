package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

class ErrorSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val exception: Exception
) {
    suspend operator fun invoke() {
        // A null exception message shows as the literal text null.
        snackbarHostState.showSnackbar("ত্রুটি: ${exception.message}")
    }
}
