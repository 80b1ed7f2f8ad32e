/*
 * Suspends the caller while a fixed Bengali message about removing all fingerprints is shown.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showAllFingerprintsRemovedSnackbar(snackbar: SnackbarHostState) {
    snackbar.showSnackbar("সকল ফিঙ্গারপ্রিন্ট সরানো হয়েছে।")
}
