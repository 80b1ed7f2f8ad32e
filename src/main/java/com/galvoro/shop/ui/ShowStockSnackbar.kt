/*
 * Shows a snackbar with the stock count in it, suspending until it is dismissed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showStockSnackbar(snackbarHostState: SnackbarHostState, stock: Int) {
    snackbarHostState.showSnackbar("মজুদ শেষ: সর্বোচ্চ $stock টি")
}
