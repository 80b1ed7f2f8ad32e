/*
 * Shows the quantity-required message through the given snackbar host and suspends until the
 * message is gone.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

class QtyRequiredSnackbar(private val snackbarHostState: SnackbarHostState) {
    suspend fun show() {
        snackbarHostState.showSnackbar("সঠিক পরিমাণ (Qty) দিন")
    }
}
