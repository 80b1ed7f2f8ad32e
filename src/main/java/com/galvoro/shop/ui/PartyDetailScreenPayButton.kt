/*
 * Shows a full-width pay button as a lazy list item. A click hands the party's id and name to the
 * navigation callback given at construction. PartyDetailScreenPayButtonLabel supplies the fixed
 * label text.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Button that opens the payment screen for this party.
 */
internal class PartyDetailScreenPayButton(
    private val onNavigateToPayment: (String, String) -> Unit,
    private val partyId: String,
    private val partyName: String,
    private val partyType: String,
) {
    /**
     * The id and name sent on click are the values captured when this object was built, not values
     * read at click time. The colour check is an exact, case-sensitive match, so "Customer" or
     * "customers" gets the other colour.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Only partyId and partyName reach the callback; partyType only picks the colour.
        Button(
            onClick = {
                onNavigateToPayment(partyId, partyName)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (partyType == "customer") Color(0xFF388E3C) else Color(0xFFD32F2F)
            )
        ) {
            PartyDetailScreenPayButtonLabel()
        }
    }
}

/**
 * The label takes no parameters, so every party's button shows the same text whatever its type.
 */
@Composable
internal fun PartyDetailScreenPayButtonLabel() {
    Text("পেমেন্ট", fontWeight = FontWeight.Bold)
}
