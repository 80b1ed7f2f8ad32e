/*
 * Draws a small semibold status word for a party row through an invoke operator, so a
 * ModernPartyItemStatusLabel value is called like a composable.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Settled / due badge text shown in a party row.
class ModernPartyItemStatusLabel(val isSettled: Boolean, val dueColor: Color)

@Composable
operator fun ModernPartyItemStatusLabel.invoke() {
    /**
     * Both wordings use the same dueColor; only the text switches on isSettled.
     */
    Text(
        text = if (isSettled) "নিষ্পন্ন" else "বকেয়া",
        color = dueColor,
        fontSize = 9.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .padding(horizontal = 4.dp, vertical = 2.dp)
    )
}
