package com.galvoro.shop.ui

/**
 * showSnackbar suspends until this message is dismissed or replaced.
 */
class QtyRequiredSnackbar(private val snackbarHostState: androidx.compose.material3.SnackbarHostState) {
    suspend fun show() {
        snackbarHostState.showSnackbar("সঠিক পরিমাণ (Qty) দিন")
    }
}
