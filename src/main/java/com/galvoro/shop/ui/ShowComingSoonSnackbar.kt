/*
 * Shows a fixed snackbar message, suspending until it is dismissed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showComingSoonSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("\u09b6\u09c7\u09df\u09be\u09b0 ফিচারটি শীঘ্রই যুক্ত করা হবে")
}
