/*
 * Shows a fixed PDF-print message in a snackbar, suspending until dismissed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showPdfFeatureSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("PDF প্রিন্ট ফিচারটি শীঘ্রই যুক্ত করা হবে")
}
