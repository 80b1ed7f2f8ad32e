/*
 * Builds the rows of the More menu and the divider drawn between them. MoreMenuItem makes the
 * whole row clickable and tints the icon and the optional badge with the row's color. The title
 * takes the free width, which keeps the badge and the chevron at the right edge. ItemDivider is
 * inset 16 dp to line up with the rows' horizontal padding.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A More menu row: tinted icon, title, an optional badge and a chevron. */
@Composable
fun MoreMenuItem(icon: ImageVector, title: String, color: Color, badge: String? = null, onClick: () -> Unit) {
    // clickable comes before padding, so the 16 by 14 dp padding lies inside the touch area.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp, 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = color)
        Spacer(Modifier.width(16.dp))
        Text(title, Modifier.weight(1f))
        // A null badge draws nothing, while an empty string still draws an empty tinted pill.
        badge?.let {
            Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = 0.15f)) {
                Text(it, Modifier.padding(8.dp, 2.dp), color = color, fontSize = 11.sp)
            }
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun ItemDivider() {
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
}
