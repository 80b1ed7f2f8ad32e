/*
 * Shows the address section of the party-add form: a bold heading, a 16 dp gap, then a full-width
 * outlined text field. The field reads and writes the MutableState passed to the constructor, so
 * the text typed here is held by the caller that owns that state.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.R

/**
 * Holds no state of its own. The address state belongs to whoever builds this object, and every
 * edit is written straight into it.
 */
class PartyAddScreenAddressField(
    private val address: MutableState<String>
) {
    /**
     * The ColumnScope argument is never read; the warning is suppressed so callers inside a Column
     * can still pass their scope.
     */
    @Composable
    @Suppress("UNUSED_PARAMETER")
    operator fun invoke(columnScope: ColumnScope) {
        // A nested Column with its own 16 dp padding, so the spacing stays the same in whichever
        // layout calls this.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The heading is a hard-coded literal, unlike the field label below, which comes from
            // a string resource.
            Text(
                text = "ঠিকানা ও যোগাযোগ",
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(16.dp))
            // Each keystroke stores the new text in address.value. Reading address.value back as
            // the field's value triggers recomposition, so the field always shows exactly what the
            // shared state holds.
            OutlinedTextField(
                value = address.value,
                onValueChange = { address.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.address)) },
                leadingIcon = { Icon(Icons.Filled.Place, contentDescription = null) },
                shape = RoundedCornerShape(12.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    }
}
