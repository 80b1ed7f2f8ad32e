/*
 * Shows a Firestore failure as a snackbar by prefixing the exception's message and passing it to
 * the String overload.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import com.google.firebase.firestore.FirebaseFirestoreException

internal suspend fun showErrorSnackbar(
    snackbarHostState: SnackbarHostState,
    e: FirebaseFirestoreException
) {
    // A null exception message is interpolated as the text null.
    showErrorSnackbar(snackbarHostState, "পণ্য লোড করতে সমস্যা: ${e.message}")
}
