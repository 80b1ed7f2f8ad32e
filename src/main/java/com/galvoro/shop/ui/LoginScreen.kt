/*
 * Shows an email and password form whose button hands both values to AuthRepository.signIn in a
 * coroutine tied to this composable. The remembered states drive the form. loading disables the
 * button and swaps its label for a spinner. error holds the failure message shown above the
 * button. A successful sign-in calls onLoginSuccess, and the register link only calls onRegister.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.galvoro.shop.auth.AuthRepository
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    authRepository: AuthRepository,
    onLoginSuccess: () -> Unit,
    onRegister: () -> Unit
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("লগইন", style = MaterialTheme.typography.headlineMedium)
        OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("ইমেইল") }, singleLine = true)
        OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth(), label = { Text("পাসওয়ার্ড") },
            visualTransformation = PasswordVisualTransformation(), singleLine = true
        )
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // loading is set before the launch, so the button stays disabled for the whole sign-in,
        // and the old error is cleared at once. The button is also off while either field is
        // blank, and a value of only spaces counts as blank.
        Button(
            onClick = {
                loading = true
                error = null
                scope.launch {
                    // signIn returns a Result, and the failure's message becomes error. An
                    // exception with no message sets error to null, so no text is shown in that
                    // case.
                    authRepository.signIn(email, password)
                        .onSuccess { onLoginSuccess() }
                        .onFailure { error = it.message }
                    // loading is reset after either branch, which on success is after
                    // onLoginSuccess has already run.
                    loading = false
                }
            },
            enabled = !loading && email.isNotBlank() && password.isNotBlank(),
            modifier = Modifier.fillMaxWidth()
        ) {
            if (loading) CircularProgressIndicator(strokeWidth = 2.dp) else Text("লগইন করুন")
        }
        TextButton(onClick = onRegister) { Text("নতুন অ্যাকাউন্ট? রেজিস্টার করুন") }
    }
}
