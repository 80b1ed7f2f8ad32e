/*
 * Draws one row of a party picker list: a full-width button showing a party's name and optional
 * phone, followed by a faint divider. Pressing the row writes the party's id and name into the
 * shared selection states and sets the picker-visibility state to false. The row's name is
 * highlighted when the shared selected id matches this row's id.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

class PartyListItem(
    private val parties: List<Any?>,
    private val selectedPartyId: MutableState<String>,
    private val selectedPartyName: MutableState<String>,
    private val showPartyPicker: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry must be a map, and any other type makes this cast throw. A missing id becomes
        // the text "null" rather than failing.
        val p = parties[index] as Map<String, Any?>
        val id = p["id"].toString()
        // A missing name falls back to "Unknown". A missing phone becomes empty, which hides the
        // phone line below.
        val name = p["name"]?.toString() ?: "Unknown"
        val phone = p["phone"]?.toString() ?: ""

        androidx.compose.material3.TextButton(
            onClick = {
                selectedPartyId.value = id
                selectedPartyName.value = name
                showPartyPicker.value = false
            },
            modifier = Modifier.fillMaxWidth()
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Reading selectedPartyId during composition ties the colour and weight to that
                // state, so a new selection recomposes the rows.
                Text(
                    text = name,
                    color = if (selectedPartyId.value == id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                    fontWeight = if (selectedPartyId.value == id) FontWeight.Bold else FontWeight.Normal,
                )
                if (phone.isNotBlank()) {
                    Text(
                        text = phone,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
            }
        }
        androidx.compose.material3.HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f),
        )
    }

}
