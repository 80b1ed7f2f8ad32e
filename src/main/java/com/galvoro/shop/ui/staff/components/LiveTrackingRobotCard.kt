/*
 * Renders a live status card for one staff member that re-evaluates itself every ten seconds. It
 * turns the current time of day into minutes and compares it with the member's scheduled shift and
 * break times and with the entry, break and exit times in the attendance map. An if/else chain
 * picks exactly one state and sets a message, an emoji and background and content colors for it.
 * The two colors animate toward their new values, and the card draws the emoji in a tinted circle
 * beside a fixed label and the message.
 */
package com.galvoro.shop.ui.staff.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.Fastfood
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Warning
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvoro.shop.data.model.StaffMember
import com.galvoro.shop.ui.StaffUtils

import java.util.Calendar

import kotlinx.coroutines.delay

@Composable
fun LiveTrackingRobotCard(member: StaffMember, attendance: Map<String, Any>?) {
    // A counter whose only job is to change, so the keyed remember below runs again.
    var timeTick by remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once and runs until the card leaves composition, which
    // cancels it.
    LaunchedEffect(Unit) { while (true) { delay(10000); timeTick++ } }

    // Keyed on the tick so the card recomputes the current time every 10 seconds
    val calendar = remember(timeTick) { Calendar.getInstance() }
    // Minutes since midnight, from 0 to 1439; for example, 14:35 gives 875.
    val nowMins = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE)

    // A value of -1 from parseToMins is treated as unset in every check below.
    val startMins = StaffUtils.parseToMins(member.shiftStart)
    val endMins = StaffUtils.parseToMins(member.shiftEnd)
    val breakStartMins = StaffUtils.parseToMins(member.breakStart)
    val breakEndMins = StaffUtils.parseToMins(member.breakEnd)

    // A missing key, a non-String value or a null map all yield null, so an empty attendance
    // record falls into the not-yet-entered branch.
    val entryTime = attendance?.get("entryTime") as? String
    val breakStartTime = attendance?.get("breakStartTime") as? String
    val breakEndTime = attendance?.get("breakEndTime") as? String
    val exitTime = attendance?.get("exitTime") as? String

    // These are defaults: the branch for an unset shift start only replaces the message and emoji,
    // so it keeps the primary container colors.
    var robotMsg = ""
    var bgTarget = MaterialTheme.colorScheme.primaryContainer
    var contentTarget = MaterialTheme.colorScheme.onPrimaryContainer
    var icon = Icons.Default.Build
    var emoji = "🤖"

    // Minutes from target to now, wrapped into the range of ±12 hours
    fun calcDiff(now: Int, target: Int): Int {
        // Wrapping lets shifts cross midnight: with now at 00:30 (30) and target at 23:30 (1410),
        // diff is -1380, which becomes 60, meaning one hour past the target.
        if (target == -1) return 0
        var diff = now - target
        if (diff < -720) diff += 1440
        else if (diff > 720) diff -= 1440
        return diff
    }

    // Checks run in a fixed order (not entered, exited, on break, working), so an exit time wins
    // even if a break was left open.
    if (entryTime == null) {
        if (startMins != -1) {
            val diff = calcDiff(nowMins, startMins)
            if (diff > 0) {
                // A diff of 75 minutes splits into h = 1 and m = 15; the hour part is left out
                // when h is 0.
                val h = diff / 60; val m = diff % 60
                robotMsg = "আপনি ${if (h > 0) "$h ঘণ্টা " else ""}$m মিনিট লেট! জলদি এন্ট্রি দিন!"
                bgTarget = MaterialTheme.colorScheme.errorContainer
                contentTarget = MaterialTheme.colorScheme.onErrorContainer
                icon = Icons.Default.Warning; emoji = "🚨"
            } else {
                // Here diff is 0 or less, so it is negated into minutes remaining; exactly at
                // shift start this shows 0 minutes.
                val h = -diff / 60; val m = -diff % 60
                robotMsg = "ডিউটি শুরু হতে ${if (h > 0) "${h}ঘ ${m}মি" else "$m মিনিট"} বাকি।"
                bgTarget = MaterialTheme.colorScheme.secondaryContainer
                contentTarget = MaterialTheme.colorScheme.onSecondaryContainer
                icon = Icons.Default.Schedule; emoji = "⏰"
            }
        } else { robotMsg = "শিফট টাইম সেট করা নেই।"; emoji = "⚙️" }
    } else if (exitTime != null) {
        robotMsg = "আজকের ডিউটি সম্পন্ন! বট ঘুমাচ্ছে 💤"
        bgTarget = MaterialTheme.colorScheme.tertiaryContainer
        contentTarget = MaterialTheme.colorScheme.onTertiaryContainer
        icon = Icons.Default.CheckCircle; emoji = "✅"
    } else if (breakStartTime != null && breakEndTime == null) {
        val diff = calcDiff(nowMins, StaffUtils.parseToMins(breakStartTime))
        // The allowed break length comes from the schedule and wraps past midnight: 23:30 to 00:15
        // gives -1395 + 1440 = 45. If either scheduled time is unset, it falls back to 60 minutes.
        val breakLimit = if (breakStartMins != -1 && breakEndMins != -1) {
            var d = breakEndMins - breakStartMins; if (d < 0) d += 1440; d
        } else 60
        if (diff > breakLimit) {
            // For example, a break started at 13:00 and checked at 14:10 with a 60-minute limit
            // gives diff 70, so over is 10.
            val over = diff - breakLimit; val h = over / 60; val m = over % 60
            robotMsg = "ওভারব্রেক! ${if (h > 0) "${h}ঘ ${m}মি" else "$m মিনিট"} অতিরিক্ত। তাড়াতাড়ি ফিরুন!"
            bgTarget = MaterialTheme.colorScheme.errorContainer
            contentTarget = MaterialTheme.colorScheme.onErrorContainer
            icon = Icons.Default.Warning; emoji = "⚠️"
        } else {
            robotMsg = "টিফিন চলছে... আর ${breakLimit - diff} মিনিট বাকি।"
            bgTarget = Color(0xFFFFF3E0)
            contentTarget = Color(0xFFE65100)
            icon = Icons.Default.Fastfood; emoji = "🍽️"
        }
    } else {
        // While the scheduled break has not been taken, the break countdown takes priority over
        // the shift-end countdown.
        if (breakStartMins != -1 && breakStartTime == null) {
            val diff = calcDiff(nowMins, breakStartMins)
            // At or after the scheduled break start, the break-due state shows, and it stays until
            // a break start time is recorded.
            if (diff >= 0) {
                robotMsg = "টিফিন টাইম! ব্রেক নিতে পারেন।"
                bgTarget = Color(0xFFFFF9C4)
                contentTarget = Color(0xFFF57F17)
                icon = Icons.Default.NotificationsActive; emoji = "🔔"
            } else {
                val late = -diff; val h = late / 60; val m = late % 60
                robotMsg = "ডিউটি চলমান। টিফিন ${if (h > 0) "${h}ঘ " else ""}${m}মি পর।"
                bgTarget = MaterialTheme.colorScheme.primaryContainer
                contentTarget = MaterialTheme.colorScheme.onPrimaryContainer
                icon = Icons.Default.Build; emoji = "💼"
            }
        } else if (endMins != -1) {
            val diff = calcDiff(nowMins, endMins)
            if (diff >= 0) {
                robotMsg = "শিফট শেষ! ডিউটি শেষ করতে পারেন।"
                bgTarget = MaterialTheme.colorScheme.surfaceVariant
                contentTarget = MaterialTheme.colorScheme.onSurfaceVariant
                icon = Icons.Default.DoneAll; emoji = "🏁"
            } else {
                val late = -diff; val h = late / 60; val m = late % 60
                // The prefix appears only after a completed break; without it, the message starts
                // with a space.
                robotMsg = (if (breakEndTime != null) "টিফিন শেষ।" else "") +
                        " শিফট শেষ হতে ${if (h > 0) "${h}ঘ " else ""}${m}মি বাকি।"
                bgTarget = MaterialTheme.colorScheme.primaryContainer
                contentTarget = MaterialTheme.colorScheme.onPrimaryContainer
                icon = Icons.Default.Build; emoji = "💼"
            }
        } else {
            robotMsg = "ডিউটি চলমান..."
            bgTarget = MaterialTheme.colorScheme.primaryContainer
            contentTarget = MaterialTheme.colorScheme.onPrimaryContainer
            icon = Icons.Default.Build; emoji = "💼"
        }
    }

    // When the chosen state changes, both colors fade to the new targets over 500 ms instead of
    // switching at once.
    val bgColor by animateColorAsState(bgTarget, tween(500), label = "bg")
    val textColor by animateColorAsState(contentTarget, tween(500), label = "content")

    Surface(
        modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
        color = bgColor, tonalElevation = 1.dp
    ) {
        Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Surface(
                modifier = Modifier.size(44.dp), shape = CircleShape,
                color = textColor.copy(alpha = 0.15f)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(emoji, fontSize = 20.sp)
                }
            }
            Spacer(Modifier.width(12.dp))
            // A weight of 1 lets the text column take all the width left after the emoji circle
            // and spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text("ট্র্যাক-বট", color = textColor.copy(.6f), fontSize = 11.sp,
                    fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Spacer(Modifier.height(2.dp))
                Text(robotMsg, color = textColor, fontSize = 13.sp,
                    fontWeight = FontWeight.Medium, lineHeight = 18.sp)
            }
        }
    }
}
