/*
 * Shows a fixed notice and suspends until the snackbar is dismissed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showUpdateSnackbar(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("মেনু এডিট ফিচারটি পরবর্তী আপডেটে আসবে 😊")
}
