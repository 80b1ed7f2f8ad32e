/*
 * Shows a fixed snackbar saying that a name and a sell price are both required.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the fixed message about required name and price is dismissed.
 */
suspend fun showNameAndPriceRequired(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("নাম এবং বিক্রয়মূল্য আবশ্যিক।")
}
