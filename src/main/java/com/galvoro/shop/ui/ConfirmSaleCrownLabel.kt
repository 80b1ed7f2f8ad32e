/*
 * Lays out a tinted premium icon, a fixed 6dp gap and a bold 14sp label in the caller's row.
 * Because it is a RowScope extension, it can only be called from inside a row, such as a button's
 * content lambda.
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
internal fun RowScope.ConfirmSaleCrownLabel(crownColor: Color) {
    Icon(
        imageVector = Icons.Filled.WorkspacePremium,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = crownColor
    )
    Spacer(Modifier.width(6.dp))
    Text(
        "সেভ ও প্রিন্ট",
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 14.sp,
        fontWeight = FontWeight.Bold
    )
}
