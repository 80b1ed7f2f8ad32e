/*
 * Builds the owner-side list row for one staff member, and the round photo that this row and
 * ProfileHeaderCard share. StaffCard only lays out fields and passes its two click callbacks to
 * icon buttons; it never changes the staff data, so the caller decides what edit and delete do.
 * StaffPhoto turns the stored base64 text into a bitmap, remembered per text value so that
 * recomposition doesn't decode it again.
 */
package com.galvoro.shop.ui.staff.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.data.model.StaffMember
import com.galvoro.shop.ui.StaffUtils

/** A row of the owner's staff list: photo, name, role, shift, edit and delete. */
@Composable
fun StaffCard(staff: StaffMember, onDelete: () -> Unit, onEdit: () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceVariant)) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            StaffPhoto(staff.photoBase64, 44.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column the leftover width, which keeps the two icon
            // buttons at the right edge.
            Column(Modifier.weight(1f)) {
                Text(staff.name, fontWeight = FontWeight.Bold)
                Text(staff.role, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                if (staff.shiftStart.isNotBlank()) Text("${staff.shiftStart} - ${staff.shiftEnd}", fontSize = 12.sp)
            }
            // The icons are StaffCardIcons lambdas, so every card reuses the same two composable
            // instances.
            IconButton(onClick = onEdit) { StaffCardIcons.editIcon() }
            IconButton(onClick = onDelete) { StaffCardIcons.deleteIcon() }
        }
    }
}

/** The staff photo from its base64 text, or a person icon when there is none. */
@Composable
internal fun StaffPhoto(photoBase64: String, size: Dp) {
    // Keyed on photoBase64, so decoding runs again only when the text changes; a null result from
    // StaffUtils.decodeBase64 selects the icon branch below.
    val bitmap = remember(photoBase64) { StaffUtils.decodeBase64(photoBase64) }
    // Both branches share the size and the circle clip, so the photo and the fallback icon take
    // the same round space.
    val modifier = Modifier.size(size).clip(CircleShape)
    // Crop fills the circle without stretching and cuts off whatever a non-square picture has
    // beyond it.
    if (bitmap != null) Image(bitmap.asImageBitmap(), null, modifier, contentScale = ContentScale.Crop)
    else Icon(Icons.Default.Person, null, modifier, tint = MaterialTheme.colorScheme.primary)
}
