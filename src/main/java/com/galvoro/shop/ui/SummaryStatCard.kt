/*
 * Draws a small rounded card stacking an icon, a muted title and a bold value. One colour tints
 * both the icon and the value, so each figure keeps its own accent while the title stays neutral.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A figure tile: tinted icon, title and value (dashboard, business summary). */
@Composable
fun SummaryStatCard(modifier: Modifier, title: String, value: String, icon: ImageVector, color: Color) {
    Card(modifier = modifier, shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(12.dp)) {
            // The icon is decorative and has no content description; the title text carries the
            // meaning.
            Icon(icon, contentDescription = null, tint = color)
            Spacer(Modifier.height(6.dp))
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
            // The value arrives preformatted; the card does no number formatting of its own.
            Text(value, color = color, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
