/*
 * Shows the supplier-required message through the given snackbar host and suspends until the
 * message is gone.
 */
package com.galvoro.shop.ui

class SupplierRequiredSnackbar(private val snackbarHostState: androidx.compose.material3.SnackbarHostState) {
    suspend fun show() {
        snackbarHostState.showSnackbar("বাকিতে কিনলে সরবরাহকারী (Supplier) সিলেক্ট করা বাধ্যতামূলক!")
    }
}
