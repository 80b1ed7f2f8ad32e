/*
 * Shows a fixed snackbar asking the user to select a product.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so callers must launch it.
 */
internal suspend fun showProductError(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("পণ্য সিলেক্ট করুন")
}
