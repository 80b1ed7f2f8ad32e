/*
 * Suspends while the given host shows a fixed Bengali snackbar message.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showEnterAmountSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("সঠিক পরিমাণ লিখুন")
}
