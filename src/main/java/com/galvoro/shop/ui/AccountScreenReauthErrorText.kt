/*
 * Shows the current re-authentication error in the error colour, and shows nothing while
 * reauthError holds null.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AccountScreenReauthErrorText(
    reauthError: MutableState<String?>
) {
    if (reauthError.value != null) {
        Text(
            text = reauthError.value!!,
            color = MaterialTheme.colorScheme.error
        )
    }
}
