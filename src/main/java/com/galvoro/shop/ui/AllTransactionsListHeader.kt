/*
 * Draws the header that sits above a lazy list of transactions: a search field, two filter chips,
 * four totals in a two-by-two grid, and a section title. Every value comes from state holders
 * passed in by the caller, so the header keeps no state of its own. Typing writes into query, and
 * tapping a chip only sets a picker flag to true, so other code must show the picker and store the
 * choice. The header reads each value while composing, so any change to these holders redraws it.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The caller shares all of these holders. The header reads the selections and totals, and writes
 * only query, showTypePicker and showPartyPicker.
 */
internal class AllTransactionsListHeader(
    private val query: MutableState<String>,
    private val selectedType: MutableState<String>,
    private val showTypePicker: MutableState<Boolean>,
    private val selectedPartyId: MutableState<String>,
    private val showPartyPicker: MutableState<Boolean>,
    private val selectedPartyName: MutableState<String>,
    private val totalSales: MutableDoubleState,
    private val totalPurchases: MutableDoubleState,
    private val totalPaymentIn: MutableDoubleState,
    private val totalPaymentOut: MutableDoubleState,
) {

    /**
     * Because this is an operator invoke, an instance can be called like a function with the item
     * scope; the body never uses that scope.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // Each keystroke replaces query.value with the whole new text, untrimmed, so any filtering
        // done elsewhere sees the raw input.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 12.dp),
            placeholder = {
            },
            leadingIcon = {
            },
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outlineVariant,
            ),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The type chip gets the primary colour only when the selection is exactly the string
            // "all"; any other value, including an empty one, gets surfaceVariant.
            val allTypesSelected = selectedType.value == "all"
            Surface(
                onClick = { showTypePicker.value = true },
                shape = RoundedCornerShape(20.dp),
                color = if (allTypesSelected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                SelectedTypeLabel(selectedType = selectedType)
            }
            // A party counts as chosen when its id has at least one non-whitespace character, so
            // "" and "  " leave the chip unhighlighted and are passed on as not selected.
            val partyChipSelected = selectedPartyId.value.isNotBlank()
            Surface(
                onClick = { showPartyPicker.value = true },
                shape = RoundedCornerShape(20.dp),
                color = if (partyChipSelected) {
                    MaterialTheme.colorScheme.secondary
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                // Builds the content object from the same state holders and invokes it at once, so
                // its label follows the current party name and id each time this runs.
                PartySelectionRowContent(
                    isPartySelected = partyChipSelected,
                    selectedPartyName = selectedPartyName,
                    selectedPartyId = selectedPartyId,
                )()
            }
        }
        // weight(1f) on each of the two cells splits the row width equally once the 10.dp gap is
        // taken out.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            ReportStatInfo(Modifier.weight(1f), "মোট বিক্রয়", totalSales.doubleValue)
            ReportStatInfo(Modifier.weight(1f), "মোট ক্রয়", totalPurchases.doubleValue)
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both payment cells pass false as a fourth argument, which the sales and purchase
            // cells above omit and so leave at its default.
            ReportStatInfo(Modifier.weight(1f), "মোট পেমেন্ট ইন", totalPaymentIn.doubleValue, false)
            ReportStatInfo(Modifier.weight(1f), "মোট পেমেন্ট আউট", totalPaymentOut.doubleValue, false)
        }
        Spacer(Modifier.height(24.dp))
        Text(
            text = "লেনদেনের তালিকা",
            modifier = Modifier.padding(bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
        )
    }
}
