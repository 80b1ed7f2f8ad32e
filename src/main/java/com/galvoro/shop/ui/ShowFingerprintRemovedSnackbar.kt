/*
 * Shows a Bengali snackbar with the remaining count. The count is read once, when the message is
 * built, so callers should update it first.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

suspend fun showFingerprintRemovedSnackbar(snackbar: SnackbarHostState, fingerprintCount: MutableState<Int>) {
    snackbar.showSnackbar("একটি আঙুলের ছাপ সরানো হয়েছে। বাকি: ${fingerprintCount.value}")
}
