/*
 * Shows a fixed snackbar saying that a price cannot be negative.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the fixed negative-price message is dismissed.
 */
suspend fun showNegativePriceMessage(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("মূল্য ঋণাত্মক হতে পারে না।")
}
