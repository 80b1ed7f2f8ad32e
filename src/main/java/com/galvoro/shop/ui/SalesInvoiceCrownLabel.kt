/*
 * Lays out a small crown icon, a fixed gap and a bold label as items in the caller's Row. The
 * crown's tint comes from crownColor, while the label takes the theme's onSurface colour.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SalesInvoiceCrownLabel(crownColor: Color) {
    // A null contentDescription makes accessibility services skip the icon and read only the label
    // text beside it.
    Icon(
        imageVector = Icons.Default.WorkspacePremium,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = crownColor
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text(
        text = "সেভ ও প্রিন্ট",
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
