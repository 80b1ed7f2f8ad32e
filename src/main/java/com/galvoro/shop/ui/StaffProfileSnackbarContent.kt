/*
 * Renders queued snackbar messages through a SnackbarHost bound to the caller's SnackbarHostState.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable

@Composable
fun StaffProfileSnackbarContent(snackbar: SnackbarHostState) {
    SnackbarHost(hostState = snackbar)
}
