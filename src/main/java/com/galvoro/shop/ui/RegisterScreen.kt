/*
 * Collects a name, email and password and calls the repository's signUp on the screen's coroutine
 * scope. The Result it returns either calls onRegisterSuccess or shows the failure message. A
 * loading flag disables the button and swaps its label for a spinner while the call runs. The
 * button is also disabled while any field is blank.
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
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
fun RegisterScreen(
    authRepository: AuthRepository,
    onRegisterSuccess: () -> Unit,
    onBack: () -> Unit
) {
    // Field values live in remembered state, so they reset whenever the screen is recreated.
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // True from the tap until signUp returns; it blocks a second submission.
    var loading by remember { mutableStateOf(false) }
    // Null hides the error text; each new attempt clears the previous message.
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = { TopAppBar(title = { Text("রেজিস্টার") }, navigationIcon = { NavigateBackIconButton(onBack) }) }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Blank checks happen only at the button; none of the fields is trimmed before signUp.
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("নাম") }, singleLine = true)
            OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("ইমেইল") }, singleLine = true)
            OutlinedTextField(
                password, { password = it }, Modifier.fillMaxWidth(), label = { Text("পাসওয়ার্ড") },
                visualTransformation = PasswordVisualTransformation(), singleLine = true
            )
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(
                onClick = {
                    loading = true
                    error = null
                    scope.launch {
                        // The name goes to signUp as displayName, and email and password are
                        // passed exactly as typed.
                        authRepository.signUp(email, password, displayName = name)
                            .onSuccess { onRegisterSuccess() }
                            .onFailure { error = it.message }
                        // Reached after either outcome, so the spinner stops even on success. A
                        // failure whose message is null leaves no error text.
                        loading = false
                    }
                },
                enabled = !loading && name.isNotBlank() && email.isNotBlank() && password.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) {
                // While loading, the spinner replaces the label inside the disabled button.
                if (loading) CircularProgressIndicator(strokeWidth = 2.dp) else Text("রেজিস্টার করুন")
            }
        }
    }
}
