/*
 * Renders the error-coloured confirm button of the re-authentication dialog and starts the
 * confirmed action. The button is enabled only while no action is processing and a password has
 * been typed. A click runs onReauthConfirm, which rejects a blank password with an inline error,
 * or else sets isProcessingAction and launches reauthAndPerformAction in the given scope. All
 * dialog state is shared through MutableState holders passed in by the caller.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.galvoro.shop.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun AccountScreenReauthConfirmButton(
    scope: CoroutineScope,
    authRepository: AuthRepository,
    onLogout: () -> Unit,
    isProcessingAction: MutableState<Boolean>,
    reauthPassword: MutableState<String>,
    reauthError: MutableState<String?>,
    snackbarHostState: SnackbarHostState,
    actionToPerform: MutableState<String>,
    showReauthDialog: MutableState<Boolean>
) {
    val colors = ButtonDefaults.buttonColors(
        containerColor = MaterialTheme.colorScheme.error
    )
    // A password of only spaces still passes this length check; onReauthConfirm catches that case.
    val enabled = !isProcessingAction.value &&
        reauthPassword.value.length > 0
    // The click handler is rebuilt only when the scope, repository or logout callback change
    val onClick = remember(scope, authRepository, onLogout) {
        {
            onReauthConfirm(
                scope,
                authRepository,
                snackbarHostState,
                onLogout,
                isProcessingAction,
                reauthPassword,
                reauthError,
                actionToPerform,
                showReauthDialog
            )
        }
    }
    Button(
        onClick = onClick,
        enabled = enabled,
        colors = colors
    ) {
        ReauthButtonLabel(isProcessingAction, actionToPerform)
    }
}

private fun onReauthConfirm(
    scope: CoroutineScope,
    authRepository: AuthRepository,
    snackbarHostState: SnackbarHostState,
    onLogout: () -> Unit,
    isProcessingAction: MutableState<Boolean>,
    reauthPassword: MutableState<String>,
    reauthError: MutableState<String?>,
    actionToPerform: MutableState<String>,
    showReauthDialog: MutableState<Boolean>
) {
    // A blank password sets an error message and returns without launching anything.
    if (reauthPassword.value.isBlank()) {
        reauthError.value = "\u09aa\u09be\u09b8\u0993\u09df\u09be\u09b0\u09cd\u09a1 \u09aa\u09cd\u09b0\u09df\u09cb\u099c\u09a8"
        return
    }
    // This is set before launching, so enabled turns false on the next recomposition and the
    // button stops taking clicks while the action runs.
    isProcessingAction.value = true
    scope.launch {
        reauthAndPerformAction(authRepository, snackbarHostState, onLogout, reauthPassword, actionToPerform, showReauthDialog, reauthError, isProcessingAction)
    }
}
