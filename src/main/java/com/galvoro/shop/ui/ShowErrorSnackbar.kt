/*
 * Shows the caller's error text unchanged in a snackbar, suspending until the snackbar closes.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showErrorSnackbar(snackbar: SnackbarHostState, err: String) {
    snackbar.showSnackbar(err)
}
