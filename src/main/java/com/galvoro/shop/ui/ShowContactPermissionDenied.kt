/*
 * Shows a fixed snackbar saying that permission to read contacts was refused.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed, so the caller waits before continuing.
 */
internal suspend fun showContactPermissionDenied(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("কন্টাক্ট পড়ার অনুমতি বাতিল করা হয়েছে!")
}
