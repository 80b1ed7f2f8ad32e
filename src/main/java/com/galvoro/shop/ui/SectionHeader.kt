/*
 * Draws two kinds of section title row, one ending in a row count and one led by an icon, both
 * using the same padding and a bold title.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A list section title with the number of its rows (alerts). */
@Composable
fun SectionHeader(title: String, count: Int) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weighted title takes the spare width, which pushes the count to the right edge.
        Text(title, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        Text("$count", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    }
}

/** A form section title with its icon (staff profile). */
@Composable
fun SectionHeader(title: String, icon: ImageVector) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, so screen readers announce only the title.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text(title, fontWeight = FontWeight.Bold)
    }
}
