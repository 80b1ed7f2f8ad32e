/*
 * Renders a filter chip's caption by calling a PartyFilterLabel value as a composable, showing the
 * filter string unchanged.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Label of a party filter chip.
class PartyFilterLabel(val filter: String)

@Composable
operator fun PartyFilterLabel.invoke() {
    /**
     * The padding sits on the Text itself, adding 12 dp on each side and 6 dp above and below the
     * caption.
     */
    Text(
        filter, 
        Modifier.padding(horizontal = 12.dp, vertical = 6.dp), 
        fontSize = 11.sp, 
        fontWeight = FontWeight.Medium
    )
}
