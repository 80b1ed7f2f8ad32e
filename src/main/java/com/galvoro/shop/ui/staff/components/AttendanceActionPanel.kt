/*
 * Renders a staff member's attendance card for the current day from an attendance map whose time
 * values are read as strings. A 30-second tick re-reads the clock, so the status, the worked
 * duration and the date keep moving while the screen is open. Logged times and the staff schedule
 * are turned into minutes since midnight, and timeDiff turns them into spans that may wrap past
 * midnight. From those spans the code builds a status chip, a progress bar with the break window
 * marked, a row of logged times and one action button. The button passes the next step's key to
 * onLogAction, and the caller is expected to send a new attendance map back.
 */
package com.galvoro.shop.ui.staff.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Login
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.data.model.StaffMember
import com.galvoro.shop.ui.StaffUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Shows today's attendance status, duty progress, logged times and the next attendance action of a staff member.
 */
@Composable
fun AttendanceActionPanel(
    staff: StaffMember,
    attendance: Map<String, Any>?,
    onLogAction: (String) -> Unit
) {
    // Each field falls back to an empty string when the map is null or the key is absent, and
    // later checks test for blank rather than null. Any non-null value is turned into text with
    // toString, so the map may hold values of any type.
    val entryTime = attendance?.get("entryTime")?.toString() ?: ""
    val breakStartTime = attendance?.get("breakStartTime")?.toString() ?: ""
    val breakEndTime = attendance?.get("breakEndTime")?.toString() ?: ""
    val exitTime = attendance?.get("exitTime")?.toString() ?: ""
    // A missing or non-numeric lateMinutes value becomes 0, which hides the late badge further
    // down.
    val lateMins = (attendance?.get("lateMinutes") as? Number)?.toInt() ?: 0

    // Ticks every 30 seconds so that clock-based values are recomputed
    var timeTick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once when the panel enters composition and is cancelled
    // when it leaves. Nothing inside the loop ever breaks out of it.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30000)
            timeTick++
        }
    }

    // The day name is formatted in the Locale("bn", "BD") locale, so weeklyOff has to hold day
    // names written in that locale for the match below to work.
    val todayName = remember(timeTick) {
        SimpleDateFormat("EEEE", Locale("bn", "BD")).format(Date())
    }
    val isOffDay = remember(staff.weeklyOff, todayName) {
        // This is a substring test, so weeklyOff can list several days in one string. A blank
        // weeklyOff is never treated as an off day.
        staff.weeklyOff.isNotBlank() && staff.weeklyOff.contains(todayName)
    }

    // The branches are checked top to bottom. A logged exit wins over an open break, and the
    // off-day status shows only when no entry exists, so a staff member who checks in on an off
    // day shows the duty status.
    val (statusColor, statusLabel, statusIcon) = when {
        exitTime.isNotBlank() -> Triple(Color(0xFF4CAF50), "Sampanna", "ok")
        breakStartTime.isNotBlank() && breakEndTime.isBlank() -> Triple(Color(0xFFFF9800), "Tiffin", "break")
        entryTime.isNotBlank() -> Triple(Color(0xFF2196F3), "Duty", "work")
        isOffDay -> Triple(Color(0xFF9E9E9E), "Chhutti", "off")
        else -> Triple(MaterialTheme.colorScheme.error, "Anupasthit", "absent")
    }

    // The branch order here matches the onClick order in the button below, so the label always
    // names the action that a tap will send. Only a logged exit turns the button off.
    val (btnLabel, btnIcon, btnEnabled) = when {
        exitTime.isNotBlank() -> Triple("Aajker hajira sampanna", Icons.Default.TaskAlt, false)
        entryTime.isBlank() -> Triple("Hajira din", Icons.AutoMirrored.Filled.Login, true)
        breakStartTime.isBlank() -> Triple("Tiffin shuru", Icons.Default.Fastfood, true)
        breakEndTime.isBlank() -> Triple("Tiffin shesh", Icons.Default.Fastfood, true)
        else -> Triple("Duty shesh korun", Icons.AutoMirrored.Filled.Logout, true)
    }

    // Times are minutes since midnight, -1 when not logged
    val rememberedCal = remember(timeTick) { Calendar.getInstance() }
    // The Calendar is remembered against timeTick, so the current time moves forward only in
    // 30-second steps. For 14:25 the value is 14*60+25 = 865.
    val currentMins = rememberedCal.get(Calendar.HOUR_OF_DAY) * 60 + rememberedCal.get(Calendar.MINUTE)

    // A blank log time becomes -1 without being parsed, and timeDiff treats -1 as unset and
    // returns 0 for any span that involves it.
    val entryMins = remember(entryTime) { if (entryTime.isNotBlank()) StaffUtils.parseToMins(entryTime) else -1 }
    val breakStartMins = remember(breakStartTime) { if (breakStartTime.isNotBlank()) StaffUtils.parseToMins(breakStartTime) else -1 }
    val breakEndMins = remember(breakEndTime) { if (breakEndTime.isNotBlank()) StaffUtils.parseToMins(breakEndTime) else -1 }
    val exitMins = remember(exitTime) { if (exitTime.isNotBlank()) StaffUtils.parseToMins(exitTime) else -1 }

    // The schedule strings are parsed without a blank check, so whatever parseToMins returns for
    // an empty schedule flows into the spans below.
    val staffShiftStartMins = remember(staff.shiftStart) { StaffUtils.parseToMins(staff.shiftStart) }
    val staffShiftEndMins = remember(staff.shiftEnd) { StaffUtils.parseToMins(staff.shiftEnd) }
    val staffBreakStartMins = remember(staff.breakStart) { StaffUtils.parseToMins(staff.breakStart) }
    val staffBreakEndMins = remember(staff.breakEnd) { StaffUtils.parseToMins(staff.breakEnd) }

    // Spans wrap past midnight. A 22:00–06:00 shift gives timeDiff(1320, 360) = 360 + 1440 - 1320
    // = 480 minutes.
    val totalShiftSpanMins = remember(staffShiftStartMins, staffShiftEndMins) { timeDiff(staffShiftStartMins, staffShiftEndMins) }
    val expectedBreakDuration = remember(staffBreakStartMins, staffBreakEndMins) { timeDiff(staffBreakStartMins, staffBreakEndMins) }
    // The break is taken off only when it is strictly shorter than the shift. With a 600-minute
    // shift and a 60-minute break the target is 540; if the break were 600 or longer, the full
    // span would be kept.
    val expectedDutyDurationMins = remember(totalShiftSpanMins, expectedBreakDuration) { if (totalShiftSpanMins > expectedBreakDuration) totalShiftSpanMins - expectedBreakDuration else totalShiftSpanMins }

    // The worked time leaves out the break. Example: entry 540 (09:00), break 780–810, now 1000
    // gives 240 + 190 = 430 minutes. While the break is still open, the count stops at the break
    // start.
    val durationCompletedMins = remember(entryMins, breakStartMins, breakEndMins, exitMins, currentMins) {
        if (entryMins == -1) 0
        else if (breakStartMins == -1) timeDiff(entryMins, if (exitMins != -1) exitMins else currentMins)
        else if (breakEndMins == -1) timeDiff(entryMins, breakStartMins)
        else timeDiff(entryMins, breakStartMins) + timeDiff(breakEndMins, if (exitMins != -1) exitMins else currentMins)
    }

    // Unlike durationCompletedMins, this counts the whole stretch from entry to exit or now, break
    // included. It drives only the progress bar.
    val totalWorkedMins = remember(entryMins, exitMins, currentMins) {
        if (entryMins != -1) timeDiff(entryMins, if (exitMins != -1) exitMins else currentMins) else 0
    }

    // This measures worked time against the full shift span, break included. For example, 300 of
    // 600 minutes gives 0.5, and the result is clamped so that overtime stops at 1.
    val progress = remember(totalWorkedMins, totalShiftSpanMins) {
        if (totalShiftSpanMins > 0) (totalWorkedMins.toFloat() / totalShiftSpanMins.toFloat()).coerceIn(0f, 1f)
        else 0f
    }

    // These fractions place the planned break within the shift bar. For a 09:00–19:00 shift with a
    // 13:00–14:00 break they come out at 240/600 = 0.4 and 300/600 = 0.5.
    val breakStartPercent = remember(staffShiftStartMins, staffBreakStartMins, totalShiftSpanMins) {
        if (totalShiftSpanMins > 0 && staffBreakStartMins != -1) (timeDiff(staffShiftStartMins, staffBreakStartMins).toFloat() / totalShiftSpanMins.toFloat()).coerceIn(0f, 1f) else 0f
    }
    val breakEndPercent = remember(staffShiftStartMins, staffBreakEndMins, totalShiftSpanMins) {
        if (totalShiftSpanMins > 0 && staffBreakEndMins != -1) (timeDiff(staffShiftStartMins, staffBreakEndMins).toFloat() / totalShiftSpanMins.toFloat()).coerceIn(0f, 1f) else 0f
    }

    // Because the date is keyed on timeTick, it rolls over within 30 seconds of midnight. It uses
    // the default locale, unlike the day name above.
    val todayDateString = remember(timeTick) { SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(Date()) }

    // The cards are stacked in this order: the status header, the progress card, the logged-times
    // row, and then the action button or the finished banner.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = statusColor.copy(alpha = 0.12f)
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(statusIcon, fontSize = 12.sp)
                        Spacer(Modifier.width(4.dp))
                        Text(statusLabel, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = statusColor)
                    }
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    todayDateString,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.weight(1f))
                // The late badge splits the minutes into hours and minutes, so 75 shows as "Late
                // 1h 15m". Zero or negative values hide the badge.
                if (lateMins > 0) {
                    val lateH = lateMins / 60
                    val lateM = lateMins % 60
                    Surface(shape = RoundedCornerShape(20.dp), color = MaterialTheme.colorScheme.error.copy(alpha = 0.1f)) {
                        Text(
                            "Late ${lateH}h ${lateM}m",
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        }

        // The progress card appears only after entry, and only when the schedule gives a positive
        // target.
        if (expectedDutyDurationMins > 0 && entryTime.isNotBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("Duty Progress", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        // toInt truncates, so a progress of 0.456 shows as 45%.
                        val prog = (progress * 100).toInt().coerceAtMost(100)
                        Text("$prog%", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = if (prog >= 100) Color(0xFF4CAF50) else MaterialTheme.colorScheme.primary)
                    }
                    Spacer(Modifier.height(10.dp))
                    Box(modifier = Modifier.fillMaxWidth().height(10.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.2f))) {
                        // The band is drawn only when the break starts strictly inside the bar and
                        // ends after it starts. The spacer, band and spacer weights add up to 1,
                        // so the band covers exactly the break fraction of the width.
                        if (breakStartPercent in 0.01f..0.99f && breakEndPercent > breakStartPercent) {
                            Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                                Spacer(modifier = Modifier.weight(breakStartPercent))
                                Box(modifier = Modifier.weight(breakEndPercent - breakStartPercent).fillMaxHeight().background(Color(0xFFFFC107).copy(alpha = 0.6f)))
                                // The trailing spacer is left out when the break ends at the end
                                // of the bar, because Compose rejects a weight that is not
                                // positive.
                                if (1f - breakEndPercent > 0f) Spacer(modifier = Modifier.weight(1f - breakEndPercent))
                            }
                        }
                        // The fill is drawn after the break band in the same Box, so it covers the
                        // band as work moves past the break.
                        if (progress > 0) {
                            Box(modifier = Modifier.fillMaxWidth(progress).fillMaxHeight().background(if (progress >= 1f) Color(0xFF4CAF50) else MaterialTheme.colorScheme.primary, CircleShape))
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Column {
                            Text("Start", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            if (staff.shiftStart.isNotBlank()) Text(staff.shiftStart, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f))
                        }
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("Break", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                            if (staff.breakStart.isNotBlank() && staff.breakEnd.isNotBlank()) {
                                Text("${staff.breakStart}-${staff.breakEnd}", fontSize = 10.sp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f))
                            } else {
                                Text("None", fontSize = 10.sp, color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f))
                            }
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("End", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            if (staff.shiftEnd.isNotBlank()) Text(staff.shiftEnd, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.8f))
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // Hours are left out when they are zero, so 45 minutes shows as "45m" and
                        // 430 minutes shows as "7h 10m".
                        val workedH = durationCompletedMins / 60
                        val workedM = durationCompletedMins % 60
                        Text("Worked: ${if (workedH > 0) "${workedH}h " else ""}${workedM}m", fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color(0xFF4CAF50))
                        val expH = expectedDutyDurationMins / 60
                        val expM = expectedDutyDurationMins % 60
                        // When the target is under an hour, only minutes are shown; otherwise both
                        // parts are shown, even when the minutes are zero, as in "9h 0m".
                        Text("Target: ${if (expH > 0) "${expH}h ${expM}m" else "${expM}m"}", fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
        }

        // The row of logged times appears only after entry, so the Entry item is always active
        // here. Steps not yet logged show "--" in a dim style.
        if (entryTime.isNotBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    TimelineItem("Entry", entryTime, Color(0xFF2196F3), entryTime.isNotBlank())
                    TimelineItem("Break", breakStartTime.ifBlank { "--" }, Color(0xFFFF9800), breakStartTime.isNotBlank())
                    TimelineItem("Resume", breakEndTime.ifBlank { "--" }, Color(0xFFFF9800), breakEndTime.isNotBlank())
                    TimelineItem("Exit", exitTime.ifBlank { "--" }, Color(0xFF4CAF50), exitTime.isNotBlank())
                }
            }
        }

        // The button is replaced by a static banner only once an exit is logged, which is the
        // single case where btnEnabled is false.
        if (btnEnabled) {
            Button(
                onClick = {
                    when {
                        entryTime.isBlank() -> onLogAction("ENTRY")
                        breakStartTime.isBlank() -> onLogAction("BREAK_START")
                        breakEndTime.isBlank() -> onLogAction("BREAK_END")
                        else -> onLogAction("EXIT")
                    }
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                Icon(btnIcon, contentDescription = null, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(10.dp))
                Text(btnLabel, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        } else {
            // The finished banner reuses btnLabel, which at this point is always the completed-day
            // text.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color(0xFF4CAF50).copy(alpha = 0.1f)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.TaskAlt, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color(0xFF4CAF50))
                    Spacer(Modifier.width(10.dp))
                    Text(btnLabel, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = Color(0xFF4CAF50))
                }
            }
        }
    }
}

/**
 * Shows one logged step as a label over its time: an active step uses its colour at full strength
 * with a bold time, and an inactive step fades the label to half alpha and shows the time in a
 * faint theme colour.
 */
@Composable
private fun TimelineItem(label: String, time: String, color: Color, active: Boolean) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            label, 
            color = if (active) color else color.copy(alpha = 0.5f), 
            fontSize = 10.sp, 
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.5.sp
        )
        Spacer(Modifier.height(4.dp))
        Text(
            time, 
            color = if (active) color else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f), 
            fontSize = 12.sp, 
            fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center
        )
    }
}

// Minutes from s to e, wrapping past midnight; 0 when either is unset
internal fun timeDiff(s: Int, e: Int): Int = if (s != -1 && e != -1) (if (e >= s) e - s else e + 1440 - s) else 0
