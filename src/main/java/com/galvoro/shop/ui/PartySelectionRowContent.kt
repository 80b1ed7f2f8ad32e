/*
 * Draws a compact row showing either the chosen party's name or a fixed placeholder label,
 * followed by a small icon. The caller supplies a selected flag and two mutable states holding the
 * selected id and name. In the selected case, tapping the close icon writes new values into both
 * states, so composables reading them recompose.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The selected flag is fixed for each instance, and clearing writes only the two states. The row
 * therefore switches to its unselected look only after the caller builds a new instance with a
 * flag derived from those states.
 */
internal class PartySelectionRowContent(
    private val isPartySelected: Boolean,
    private val selectedPartyName: MutableState<String>,
    private val selectedPartyId: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // In the unselected case the name state is never read here, so whatever it holds is
            // not shown.
            Text(
                text = if (isPartySelected) selectedPartyName.value else "পার্টি নির্বাচন",
                color = if (isPartySelected) {
                    MaterialTheme.colorScheme.onSecondary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontSize = 12.sp,
                maxLines = 1,
            )
            Spacer(modifier = Modifier.width(4.dp))
            // Only this icon reacts to taps, and only in the selected case; the text and the row
            // itself have no click handling.
            Icon(
                imageVector = if (isPartySelected) Icons.Filled.Close else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier
                    .size(16.dp)
                    .then(
                        if (isPartySelected) {
                            // Clearing the selection resets to "all parties"
                            Modifier.clickable {
                                // The id is cleared to an empty string while the name gets a fixed
                                // label rather than being emptied, so the two states end up
                                // holding different kinds of value.
                                selectedPartyId.value = ""
                                selectedPartyName.value = "সব পার্টি"
                            }
                        } else {
                            Modifier
                        }
                    ),
                tint = if (isPartySelected) {
                    MaterialTheme.colorScheme.onSecondary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
        }
    }
}
