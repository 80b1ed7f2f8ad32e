/*
 * Shows one fixed snackbar message and suspends until it is dismissed or times out.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

private suspend fun showCameraPermissionMessage(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("ক্যামেরা পারমিশন প্রয়োজন")
}
