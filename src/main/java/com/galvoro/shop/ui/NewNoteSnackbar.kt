/*
 * Shows a fixed new-note message; invoking suspends until the snackbar is dismissed.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

class NewNoteSnackbar(private val snackbarHostState: SnackbarHostState) {
    suspend operator fun invoke() {
        snackbarHostState.showSnackbar("নতুন নোট যোগ করা হয়েছে!")
    }
}
