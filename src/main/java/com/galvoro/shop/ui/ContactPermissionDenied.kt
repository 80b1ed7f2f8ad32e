package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed or times out.
 */
private suspend fun showContactPermissionDenied(snackbarHostState: SnackbarHostState) {
    snackbarHostState.showSnackbar("\u0995\u09a8\u09cd\u099f\u09be\u0995\u09cd\u099f \u09aa\u09dc\u09be\u09b0 \u0985\u09a8\u09c1\u09ae\u09a4\u09bf \u09ac\u09be\u09a4\u09bf\u09b2 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7!")
}
