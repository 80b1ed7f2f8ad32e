/*
 * Renders one party map as a tappable row: an optional round photo, the name with an optional
 * phone line, and the due amount with a status label on the right. Values come from the map with
 * fallbacks, so missing keys give empty text and a zero due. The sign of the due picks one color,
 * which both the amount and the label use.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// One party of the party book: photo, name, phone and due with its settled/due badge.
@Composable
fun ModernPartyItem(p: Map<String, Any>, onClick: () -> Unit) {
    val name = p["name"]?.toString() ?: ""
    val phone = p["phone"]?.toString() ?: ""
    val img = p["image"]?.toString() ?: ""
    // due accepts any Number, Long or Double alike. A string or a missing value counts as 0.0, so
    // the party shows as settled.
    val due = (p["due"] as? Number)?.toDouble() ?: 0.0
    val dueColor = if (due > 0) Color(0xFFD32F2F) else Color(0xFF388E3C)
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
    ) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The photo and its spacer appear only for a non-blank image URL, so a party without a
            // photo starts with the name at the left edge.
            if (img.isNotBlank()) {
                AsyncImage(model = img, contentDescription = null, modifier = Modifier.size(40.dp).clip(CircleShape))
                Spacer(Modifier.width(10.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(name, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                if (phone.isNotBlank()) Text(phone, fontSize = 11.sp, color = Color.Gray)
            }
            Column(horizontalAlignment = Alignment.End) {
                // toInt truncates toward zero, so a due of 99.9 shows as 99 and a due of -0.5
                // shows as 0.
                Text("৳${due.toInt()}", fontWeight = FontWeight.Black, fontSize = 15.sp, color = dueColor)
                // Zero and negative dues both count as settled.
                ModernPartyItemStatusLabel(isSettled = due <= 0, dueColor = dueColor)()
            }
        }
    }
}
