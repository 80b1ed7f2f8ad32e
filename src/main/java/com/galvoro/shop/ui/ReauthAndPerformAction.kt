/*
 * Re-authenticates with the typed password, then either resets the shop data or deletes the
 * account, depending on actionToPerform. Failures go into reauthError and leave the dialog open so
 * the user can retry. Every path, success or failure, ends with isProcessingAction set back to
 * false.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.galvoro.shop.auth.AuthRepository

internal suspend fun reauthAndPerformAction(
    authRepository: AuthRepository,
    snackbarHostState: SnackbarHostState,
    onLogout: () -> Unit,
    reauthPassword: MutableState<String>,
    actionToPerform: MutableState<String>,
    showReauthDialog: MutableState<Boolean>,
    reauthError: MutableState<String?>,
    isProcessingAction: MutableState<Boolean>,
) {
        // Both actions are destructive, so neither runs unless the password check succeeds first.
        val reauth = authRepository.reAuthenticate(reauthPassword.value)
        if (reauth.isFailure) { reauthError.value = "পাসওয়ার্ড সঠিক নয়"; isProcessingAction.value = false; return }

        if (actionToPerform.value == "reset") {
            val result = authRepository.resetShopData()
            if (result.isFailure) { reauthError.value = "রিসেট ব্যর্থ: ${result.exceptionOrNull()?.message}"; isProcessingAction.value = false; return }
            // The dialog is closed before showSnackbar, which suspends until the snackbar is
            // dismissed, so the password is cleared only after that.
            showReauthDialog.value = false
            snackbarHostState.showSnackbar("সব ডাটা সফলভাবে রিসেট হয়েছে")
            reauthPassword.value = ""
        } else {
            val result = authRepository.deleteAccount()
            // On success the dialog closes and onLogout runs. The password field is not cleared
            // here.
            if (result.isSuccess) {
                showReauthDialog.value = false
                onLogout()
            } else {
                reauthError.value = "ডিলেট ব্যর্থ: ${result.exceptionOrNull()?.message}"
            }
        }
        isProcessingAction.value = false
}
