/*
 * Renders a category entry row: a single-line text field bound to a shared MutableState, followed
 * by an add button. Each tap of the button checks the text. Non-blank text launches
 * submitNewCategory on the given scope, and blank text shows a snackbar asking for a name. The
 * field and submitNewCategory share the same state, so when a write succeeds the field clears
 * itself without any code here.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller supplies all three fields and owns their lifetimes. The scope runs the snackbar and
 * write coroutines started from the button.
 */
internal class CategoryFormContent(
    private val newCategoryName: MutableState<String>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    /**
     * Defined as an extension on ColumnScope, so it can only be called with a ColumnScope
     * receiver, such as inside a Column's content.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the field the width left over after the 12 dp spacer and the 48
                // dp button. The container colour is the same in both focus states, so only the
                // outline changes on focus.
                OutlinedTextField(
                    value = newCategoryName.value,
                    onValueChange = { newCategoryName.value = it },
                    placeholder = { Text("নতুন ক্যাটাগরির নাম") },
                    modifier = Modifier
                        .weight(1f)
                        .height(52.dp),
                    singleLine = true,
                    shape = RoundedCornerShape(10.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.background,
                        unfocusedContainerColor = MaterialTheme.colorScheme.background,
                    ),
                )
                Spacer(Modifier.width(12.dp))
                IconButton(
                    onClick = {
                        if (newCategoryName.value.isNotBlank()) {
                            // Each tap launches a separate coroutine. A second tap before the
                            // first write finishes starts another submit with the same text.
                            scope.launch { submitNewCategory(snackbarHostState, newCategoryName) }
                        } else {
                            scope.launch { showNameRequired(snackbarHostState) }
                        }
                    },
                    modifier = Modifier
                        .size(48.dp)
                        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(10.dp)),
                ) {
                    Icon(Icons.Default.Add, contentDescription = null)
                }
            }
        }
    }
}
