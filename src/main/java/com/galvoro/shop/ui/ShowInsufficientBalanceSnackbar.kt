/*
 * Suspends while a snackbar shows a fixed Bengali message followed by the balance state's current
 * double value.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableDoubleState

internal suspend fun showInsufficientBalanceSnackbar(
    snackbarHostState: SnackbarHostState,
    selectedAccountBalance: MutableDoubleState
) {
    snackbarHostState.showSnackbar(
        "অপর্যাপ্ত ব্যালেন্স (৳${selectedAccountBalance.doubleValue})"
    )
}
