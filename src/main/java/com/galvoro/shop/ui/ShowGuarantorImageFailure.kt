package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

/**
 * showSnackbar suspends until the message is dismissed or times out.
 */
suspend fun showGuarantorImageFailure(snackbarHostState: SnackbarHostState) = run {
    snackbarHostState.showSnackbar("ছবি আপলোড ব্যর্থ")
}
