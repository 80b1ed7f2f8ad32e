/*
 * Shows a Bengali success snackbar ending with the total count. The count is read once, when the
 * message is built, so later changes don't update it.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

suspend fun showFingerprintAddedSnackbar(snackbar: SnackbarHostState, fingerprintCount: MutableState<Int>) {
    snackbar.showSnackbar("আঙুলের ছাপ সফলভাবে যোগ হয়েছে! (মোট: ${fingerprintCount.value})")
}
