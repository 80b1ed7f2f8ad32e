/*
 * Draws one tappable stat tile. The value is in large bold text tinted with the given color, with
 * the title beneath it in a smaller, muted color. The surface behind them is filled with the same
 * color at 10% alpha, so each tile takes its look from a single color argument.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One count of the inventory header; a tap sets the filter it stands for. */
@Composable
fun InventoryStatCard(title: String, value: String, color: Color, modifier: Modifier, onClick: () -> Unit) {
    // clickable is chained onto the caller's modifier, so the whole rounded surface, including its
    // 8 dp inner padding, takes the tap.
    Surface(modifier.clickable(onClick = onClick), shape = RoundedCornerShape(12.dp), color = color.copy(alpha = 0.1f)) {
        Column(Modifier.padding(8.dp)) {
            Text(value, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
    }
}
