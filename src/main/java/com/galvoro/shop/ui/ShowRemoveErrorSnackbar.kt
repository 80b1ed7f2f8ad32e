/*
 * Shows err unchanged in a snackbar, behaving exactly like showErrorSnackbar and suspending until
 * the snackbar closes.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showRemoveErrorSnackbar(snackbar: SnackbarHostState, err: String) {
    snackbar.showSnackbar(err)
}
