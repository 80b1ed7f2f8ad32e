/*
 * Suspends while the given host shows a fixed Bengali snackbar message.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showSelectAccountSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("অ্যাকাউন্ট সিলেক্ট করুন")
}
