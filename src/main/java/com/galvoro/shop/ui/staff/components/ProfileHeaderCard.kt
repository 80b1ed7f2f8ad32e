/*
 * Lays out the staff member's own summary card: a 60dp round photo from StaffPhoto beside a column
 * of text read straight from StaffMember. It keeps no state, and every value comes from the object
 * passed in on each recomposition. The phone and shift lines appear only when their text isn't
 * blank, while the totals line is always drawn.
 */
package com.galvoro.shop.ui.staff.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.data.model.StaffMember

/** The signed-in staff member's own card: photo, name, role, phone, shift and late/over-break totals. */
@Composable
fun ProfileHeaderCard(staff: StaffMember) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // StaffPhoto, in StaffCard.kt, decodes the base64 text once per value and falls back
            // to a person icon.
            StaffPhoto(staff.photoBase64, 60.dp)
            Spacer(Modifier.width(14.dp))
            Column {
                Text(staff.name, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(staff.role, fontSize = 13.sp, color = MaterialTheme.colorScheme.primary)
                if (staff.phone.isNotBlank()) Text(staff.phone, fontSize = 12.sp)
                // Whether this line shows depends on shiftStart alone; shiftEnd is printed as
                // stored.
                if (staff.shiftStart.isNotBlank()) Text("শিফট: ${staff.shiftStart} - ${staff.shiftEnd}", fontSize = 12.sp)
                // Always drawn in the error colour, even when both totals are zero.
                Text(
                    "মোট লেট: ${staff.totalLateMinutes} মিনিট • ওভারব্রেক: ${staff.totalOverBreakMinutes} মিনিট",
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}
