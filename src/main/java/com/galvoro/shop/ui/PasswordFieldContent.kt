/*
 * Shows a prompt, a masked password input and an optional error line, stacked in a column. Text
 * and error come from the shared StaffUiState read through the State, so each change recomposes
 * the field. Typed text goes to onPasswordChanged, which must update passwordInput for the field
 * to show it. The field is disabled while isActionLoading is true.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvoro.shop.ui.staff.StaffUiState
import com.galvoro.shop.ui.staff.StaffViewModel

/** Password field of the attendance confirm dialog, bound to the view model's input and error. */
internal class PasswordFieldContent(
    private val viewModel: StaffViewModel,
    private val uiState: State<StaffUiState>
) {
    @Composable
    operator fun invoke() {
      Column {
        Text(
          "\u098f\u0987 \u0985\u09cd\u09af\u09be\u0995\u09b6\u09a8\u099f\u09bf \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8 \u0995\u09b0\u09a4\u09c7 \u0986\u09aa\u09a8\u09be\u09b0 \u09aa\u09be\u09b8\u0993\u09af\u09bc\u09be\u09b0\u09cd\u09a1 \u09a6\u09bf\u09a8:",
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          fontSize = 13.sp
        )
        Spacer(Modifier.height(16.dp))
        // Both values are read once per composition, so the enabled flag, the error outline and
        // the error text below all agree.
        val isActionLoading = uiState.value.isActionLoading
        val passwordError = uiState.value.passwordError
        // The positional arguments are the value, onValueChange and the modifier; the visual
        // transformation masks only the displayed characters, and passwordInput keeps the plain
        // text.
        OutlinedTextField(
          uiState.value.passwordInput,
          viewModel::onPasswordChanged,
          Modifier.fillMaxWidth(),
          enabled = !isActionLoading,
          label = staffPasswordLabel,
          isError = passwordError != null,
          visualTransformation = PasswordVisualTransformation(),
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
          singleLine = true,
          shape = RoundedCornerShape(12.dp),
        )
        if (passwordError != null) {
          Text(passwordError, Modifier.padding(top = 4.dp), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        }
      }
    }
}

/**
 * The label lambda is held at file level, so the same instance is passed on every recomposition.
 */
private val staffPasswordLabel: @Composable () -> Unit = { Text("পাসওয়ার্ড") }
