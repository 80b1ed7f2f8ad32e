/*
 * Draws one row of a party picker and turns a tap on it into a choice. PartyPickerItemContent
 * reads the row's name, id and due from its map and shows them through PartyNameSlot and
 * PartyBalanceSlot. A PartySelect handler writes them into state holders the caller owns, and that
 * same write closes the caller's picker.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.galvoro.shop.utils.AppUtils

class PartyPickerItemContent(
    private val items: List<Map<String, Any?>>,
    private val partyName: MutableState<String>,
    private val partyId: MutableState<String>,
    private val partyBalance: MutableDoubleState,
    private val showPartyPicker: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or this throws.
        val item = items[index]
        // A missing or non-text name still gives a row, labelled "Unknown".
        val name = item["name"] as? String ?: "Unknown"
        // A missing id becomes empty, so picking that row leaves PaymentScreen's submit disabled,
        // since submit needs a non-blank party id.
        val id = item["id"] as? String ?: ""
        // Any Number is accepted, so integer and floating values both become Double; a missing or
        // non-numeric due reads as 0.0.
        val due = (item["due"] as? Number)?.toDouble() ?: 0.0

        // Keyed on the row's values, so the same handler is reused across recompositions and
        // rebuilt only when one of them changes.
        val onClick = remember(partyName, name, partyId, id, partyBalance, due) {
            PartySelect(
                name = name,
                id = id,
                due = due,
                partyName = partyName,
                partyId = partyId,
                partyBalance = partyBalance,
                showPartyPicker = showPartyPicker
            )
        }

        ListItem(
            headlineContent = PartyNameSlot(name),
            modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
            supportingContent = PartyBalanceSlot(due)
        )
    }
}

/** Picks the party of a row: its name, id and due go to the payment form, and the picker closes. */
internal class PartySelect(
    private val name: String,
    private val id: String,
    private val due: Double,
    private val partyName: MutableState<String>,
    private val partyId: MutableState<String>,
    private val partyBalance: MutableDoubleState,
    private val showPartyPicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        partyName.value = name
        partyId.value = id
        // This is the list's due at the moment of the tap. In PaymentScreen the new partyId
        // restarts ListenToNumber, which then replaces this due with the live value from the
        // party's document.
        partyBalance.doubleValue = due
        showPartyPicker.value = false
    }
}

internal fun PartyNameSlot(name: String): @Composable () -> Unit = { Text(name) }

/**
 * The due follows a Bengali label and taka sign and is formatted by AppUtils.formatPrice.
 */
internal fun PartyBalanceSlot(due: Double): @Composable () -> Unit = { Text("বাকি: ৳${AppUtils.formatPrice(due)}") }
