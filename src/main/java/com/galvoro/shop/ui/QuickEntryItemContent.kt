/*
 * Draws one row of a picker list over a list of maps, reading the entry's name, id, phone and due
 * values with fallbacks for missing or mistyped keys. Clicking a row writes that entry's name and
 * id into the shared MutableState holders and sets the picker-visibility flag to false.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

private class QuickEntryItemContent(
    private val items: List<Map<String?, Any?>>,
    private val partyName: MutableState<String>,
    private val partyId: MutableState<String>,
    private val showPartyPicker: MutableState<Boolean>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must pass an index within the list.
        val entry = items[index]
        val name = entry["name"] as? String ?: "Unknown"
        val id = entry["id"] as? String ?: ""
        val phone = entry["phone"] as? String ?: ""
        // Any Number works here (Int, Long or Double). A missing or non-numeric value gives 0.0.
        val due = (entry["due"] as? Number)?.toDouble() ?: 0.0

        // Picking a row selects that party and closes the picker
        val onRowClick = remember(partyName, name, partyId, id) {
            {
                // Name and id are set together so both holders describe the same entry.
                partyName.value = name
                partyId.value = id
                showPartyPicker.value = false
            }
        }
        ListItem(
            headlineContent = { QuickEntryHeadline(name = name) },
            supportingContent = { QuickEntryDetails(phone = phone, due = due) },
            leadingContent = { },
            modifier = Modifier.clickable(onClick = onRowClick)
        )
        HorizontalDivider()
    }
}

@Composable
private fun QuickEntryHeadline(name: String) {
    Text(name)
}

@Composable
private fun QuickEntryDetails(phone: String, due: Double) {
}
