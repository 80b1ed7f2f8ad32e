package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.data.model.StaffMember

/** The owner's live list of the staff whose shift is running now. */
class CurrentDutyStaffContent(private val currentDutyStaffs: List<StaffMember>) {
    @Composable
    operator fun invoke() {
        Column(Modifier.padding(16.dp)) {
            if (currentDutyStaffs.isEmpty()) {
                Text("এই মুহূর্তে কেউ ডিউটিতে নেই", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            currentDutyStaffs.forEach { staff ->
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                    Text("🟢 ${staff.name}", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                    Text("${staff.shiftStart} - ${staff.shiftEnd}", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
