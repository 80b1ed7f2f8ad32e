/*
 * Renders a full-width button that asks Firebase Authentication to email a password reset link to
 * the signed-in user's address, then reports the result in a snackbar. The caller owns the loading
 * flag, the coroutine scope and the snackbar host. A click sets loading and launches a coroutine
 * that awaits the Firebase task. Its finally block clears loading, which re-enables the button and
 * swaps the spinner back for the icon and label.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LockReset
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Card content with a button that sends a password reset email to the signed-in user. */
@Composable
internal fun ColumnScope.AccountScreenResetContent(
    user: FirebaseUser?,
    scope: CoroutineScope,
    auth: FirebaseAuth,
    loading: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        // The click lambda is remembered with user, scope and auth as keys, so loading and
        // snackbarHostState are whatever objects were captured when those keys last changed.
        Button(
            onClick = remember(user, scope, auth) {
                {
                    // If there is no user, or the user has no email, the click does nothing: the
                    // loading flag is not set and no message is shown.
                    val email = user?.email
                    if (email != null) {
                        // This is set before the launch so the next recomposition disables the
                        // button, which blocks a second send while the request is in flight.
                        loading.value = true
                        scope.launch {
                            try {
                                // await suspends until the Firebase task completes and rethrows
                                // its failure, which sends it to the catch branch.
                                auth.sendPasswordResetEmail(email).await()
                                snackbarHostState.showSnackbar("পাসওয়ার্ড রিসেট এর ইমেইল পাঠানো হয়েছে!")
                            } catch (e: Exception) {
                                // Any exception from the send shows its message; a null message is
                                // interpolated as "null".
                                snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
                            } finally {
                                // This runs after both success and failure, so the button does not
                                // stay disabled once the request ends.
                                loading.value = false
                            }
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !loading.value,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.errorContainer
            )
        ) {
            // This reads the shared flag, so the button shows either the spinner or the icon and
            // label whenever the caller's state changes.
            if (loading.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    color = MaterialTheme.colorScheme.onErrorContainer
                )
            } else {
                Icon(Icons.Default.LockReset, null, tint = MaterialTheme.colorScheme.onErrorContainer)
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    "পাসওয়ার্ড পরিবর্তন করুন",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
