/*
 * Shows one staff member's attendance list inside a rounded surface: a title with the member's
 * name, then either the shared no-records text or one divider-separated row for each (date,
 * record) pair, in the order given. Each record is a loosely typed map read by key with safe
 * casts, so a missing or wrongly typed field falls back to a default instead of throwing.
 * MyHistoryPanelTexts supplies the fixed empty-list and absent labels.
 */
package com.galvoro.shop.ui.staff.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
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

/** This month's attendance of the signed-in staff member, one row a day, newest first. */
@Composable
fun MyHistoryPanel(history: List<Pair<String, Map<String, Any>>>, staff: StaffMember) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(vertical = 8.dp)) {
            Text("📅 ${staff.name} - এই মাসের হাজিরা", Modifier.padding(horizontal = 16.dp, vertical = 8.dp), fontWeight = FontWeight.Bold)
            // An empty list shows only this text; the forEach below then draws nothing, so the
            // empty text and the rows never appear together.
            if (history.isEmpty()) MyHistoryPanelTexts.noRecordsText()
            history.forEach { (date, rec) ->
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(date, Modifier.weight(1f), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // A missing or non-string entryTime marks the day absent, whatever the other
                    // fields hold; a record that has only exitTime still shows the absent label.
                    val entry = rec["entryTime"] as? String
                    if (entry == null) MyHistoryPanelTexts.absentLabel()
                    else Column(horizontalAlignment = Alignment.End) {
                        // exitTime falls back to "--" while no exit is stored, so an entry of
                        // "09:05" shows as "09:05 - --".
                        Text("$entry - ${rec["exitTime"] as? String ?: "--"}", fontSize = 12.sp)
                        // Stored values of Long or Double both pass through Number.toInt, so 12.7
                        // shows as 12; a missing or zero value hides its line below.
                        val late = (rec["lateMinutes"] as? Number)?.toInt() ?: 0
                        val over = (rec["overBreakMinutes"] as? Number)?.toInt() ?: 0
                        if (late > 0) Text("লেট: $late মিনিট", fontSize = 11.sp, color = MaterialTheme.colorScheme.error)
                        if (over > 0) Text("ওভারব্রেক: $over মিনিট", fontSize = 11.sp, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }
}
