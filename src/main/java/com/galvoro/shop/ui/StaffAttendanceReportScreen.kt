/*
 * Builds and shows a month's attendance summary per staff member, with minutes late, minutes over
 * break and the salary deduction they cost. The screen reruns buildStaffReport whenever the period
 * chip changes. That function loads the staff list and every day's attendance concurrently,
 * matches records to staff by id, and works out the totals. StaffReportCard, TotalDeductionBanner
 * and buildShareText all render the same StaffReportSummary list, and the last two sum its
 * deductions. Salary and deduction figures appear on screen only for the owner or a user with full
 * access.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.ui.staff.components.timeDiff
import com.galvoro.shop.utils.FirebaseUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/**
 * Order matters: buildStaffReport treats periods[1] as last month and anything else as this month,
 * and periods[0] is the starting filter.
 */
private val periods = listOf("এই মাস", "গত মাস")

/** Per-staff attendance of this month (up to today) or last month, with late and over-break deductions. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffAttendanceReportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val reportList = remember { mutableStateOf<List<StaffReportSummary>>(emptyList()) }
    val selectedFilter = remember { mutableStateOf(periods[0]) }
    val expandedStaffId = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Read from the session on each recomposition. It gates the salary lines and the deduction
    // banner.
    val isOwnerOrManager = ShopSession.role == "owner" || ShopSession.accessLevel == "Full"

    // Reruns on each period change. Any failure yields an empty list, so an error looks the same
    // as a period with no staff.
    LaunchedEffect(selectedFilter.value) {
        loading.value = true
        reportList.value = runCatching { buildStaffReport(selectedFilter.value) }.getOrDefault(emptyList())
        loading.value = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("স্টাফ হাজিরা রিপোর্ট", fontWeight = FontWeight.Bold) },
                navigationIcon = { NavigateBackButton(onBack)() },
                actions = {
                    IconButton(onClick = { scope.launch { ShareReportAction(context, reportList, selectedFilter)() } }) {
                        Icon(Icons.Default.Share, "শেয়ার")
                    }
                }
            )
        }
    ) { padding ->
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    periods.forEach { p ->
                        FilterChip(selected = selectedFilter.value == p, onClick = { selectedFilter.value = p }, label = { Text(p) })
                    }
                }
            }
            // The spinner replaces the cards during a load, while the period chips stay usable.
            if (loading.value) {
                item { Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
            } else {
                if (isOwnerOrManager) item { TotalDeductionBannerItem(reportList)(this) }
                val list = reportList.value
                // The list is read once here, so the item count and the rows come from the same
                // value.
                items(list.size) { i -> StaffReportItem(list, isOwnerOrManager, expandedStaffId)(this, i) }
            }
        }
    }
}

/**
 * Reads the staff list and each day's attendance records of the period. The penalty per minute is
 * a day's pay (salary / 30) over the day's duty minutes (shift span less the break).
 */
private suspend fun buildStaffReport(filter: String): List<StaffReportSummary> = coroutineScope {
    val cal = Calendar.getInstance()
    // Moving back a month does not matter for the day of month, since each day is set explicitly
    // below.
    if (filter == periods[1]) cal.add(Calendar.MONTH, -1)
    // Last month runs to its final day, and this month only to today. On the 12th, that is days 1
    // to 12.
    val lastDay = if (filter == periods[1]) cal.getActualMaximum(Calendar.DAY_OF_MONTH) else cal.get(Calendar.DAY_OF_MONTH)
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
    // The same calendar is moved to each day in turn. Locale.ENGLISH keeps the digits Western
    // whatever the device locale, so the keys stay in one form.
    val days = (1..lastDay).map { d -> cal.set(Calendar.DAY_OF_MONTH, d); sdf.format(cal.time) }
    // The staff read and one load per day all run at once. awaitAll waits for every day, and any
    // failure fails the whole report.
    val staffDocs = async { FirebaseUtils.getShopCollection("staff").get().await().documents }
    val dayDocs = days.map { async { DayAttendanceLoader(it)() } }.awaitAll()
    // A staff member's record for a day is that day's document whose id equals the staff document
    // id. Days without one are skipped.
    staffDocs.await().map { s ->
        val records = dayDocs.mapNotNull { (day, docs) ->
            docs.firstOrNull { it.id == s.id }?.let { r ->
                DailyAttendanceRecord(
                    day, r.getString("entryTime") ?: "", r.getString("exitTime") ?: "",
                    r.getString("breakStartTime") ?: "", r.getString("breakEndTime") ?: "", r.getString("status") ?: "",
                    r.getLong("lateMinutes")?.toInt() ?: 0, r.getBoolean("isOverBreak") ?: false,
                    r.getLong("overBreakMinutes")?.toInt() ?: 0
                )
            }
        }
        // Shift and break times are stored as text and converted to minutes with
        // StaffUtils.parseToMins.
        fun mins(key: String) = StaffUtils.parseToMins(s.getString(key) ?: "")
        val span = timeDiff(mins("shiftStart"), mins("shiftEnd"))
        val brk = timeDiff(mins("breakStart"), mins("breakEnd"))
        // The break is subtracted only when it is shorter than the span. A 600-minute span with a
        // 60-minute break gives 540 duty minutes.
        val dutyMins = if (span > brk) span - brk else span
        // Salary is stored as text, and a missing or non-numeric value makes it 0, which makes
        // every deduction 0 too.
        val salary = s.getString("salary")?.toDoubleOrNull() ?: 0.0
        // With a salary of 16200 and 540 duty minutes, 16200 / 30 = 540 a day, or 1.0 per minute.
        // Zero duty minutes give no penalty instead of dividing by zero.
        val penaltyPerMin = if (dutyMins > 0) salary / 30 / dutyMins else 0.0
        val late = records.sumOf { it.lateMinutes }
        val over = records.sumOf { it.overBreakMinutes }
        // Only records with an entry time count as present. Absent is every other day of the
        // period, with or without a record.
        val present = records.count { it.entryTime.isNotBlank() }
        // The deduction is (late + over) x penaltyPerMin, so 20 late and 10 over at 1.0 give 30.0.
        // Records sort newest first because yyyy-MM-dd strings sort in date order.
        StaffReportSummary(
            s.id, s.getString("name") ?: "", s.getString("role") ?: "স্টাফ", salary, days.size, present,
            days.size - present, late, over, records.count { it.lateMinutes > 0 }, records.count { it.isOverBreak },
            penaltyPerMin, (late + over) * penaltyPerMin, records.sortedByDescending { it.date }
        )
    }
}

/**
 * Tapping anywhere on the card calls onToggle. The expanded view adds one block per day record
 * below the totals.
 */
@Composable
fun StaffReportCard(summary: StaffReportSummary, isExpanded: Boolean, isOwnerOrManager: Boolean, onToggle: () -> Unit) {
    Card(Modifier.fillMaxWidth().clickable(onClick = onToggle), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceVariant)) {
        Column(Modifier.padding(14.dp)) {
            Text(summary.staffName, fontWeight = FontWeight.Bold)
            Text(summary.staffRole, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(6.dp))
            Text("উপস্থিত: ${summary.presentDays} দিন • অনুপস্থিত: ${summary.absentDays} দিন", fontSize = 13.sp)
            Text("লেট: ${summary.totalLateMinutes} মিনিট (${summary.lateCount} বার)", fontSize = 13.sp)
            Text("ওভারব্রেক: ${summary.totalOverBreakMinutes} মিনিট (${summary.overBreakCount} বার)", fontSize = 13.sp)
            if (isOwnerOrManager) {
                Text("বেতন: ৳${"%.2f".format(summary.monthlySalary)}", fontSize = 13.sp)
                Text("কর্তন: ৳${"%.2f".format(summary.salaryDeduction)}", fontSize = 13.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
            }
            if (isExpanded) {
                summary.records.forEach { r ->
                    HorizontalDivider(Modifier.padding(vertical = 6.dp))
                    Text(r.date, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // Missing entry or exit times show as "--".
                    Text("${r.entryTime.ifBlank { "--" }} - ${r.exitTime.ifBlank { "--" }} • ${r.status}", fontSize = 12.sp)
                    if (r.lateMinutes > 0) Text("লেট: ${r.lateMinutes} মিনিট", fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
                    if (r.isOverBreak) Text("ওভারব্রেক: ${r.overBreakMinutes} মিনিট", fontSize = 12.sp, color = MaterialTheme.colorScheme.error)
                }
            }
        }
    }
}

/**
 * Sums the deductions of every listed staff member and shows the total to two decimals.
 */
@Composable
fun TotalDeductionBanner(list: List<StaffReportSummary>) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.errorContainer) {
        Column(Modifier.padding(16.dp)) {
            Text("মোট বেতন কর্তন", fontSize = 13.sp)
            Text("৳${"%.2f".format(list.sumOf { it.salaryDeduction })}", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Builds plain text for sharing: the title with the period label, one block per staff member, and
 * the total deduction last with no trailing newline.
 */
fun buildShareText(list: List<StaffReportSummary>, filter: String): String = buildString {
    appendLine("স্টাফ হাজিরা রিপোর্ট ($filter)")
    list.forEach { s ->
        appendLine()
        appendLine("${s.staffName} (${s.staffRole})")
        appendLine("উপস্থিত: ${s.presentDays} দিন, অনুপস্থিত: ${s.absentDays} দিন")
        appendLine("লেট: ${s.totalLateMinutes} মিনিট, ওভারব্রেক: ${s.totalOverBreakMinutes} মিনিট")
        appendLine("কর্তন: ৳${"%.2f".format(s.salaryDeduction)}")
    }
    appendLine()
    append("মোট কর্তন: ৳${"%.2f".format(list.sumOf { it.salaryDeduction })}")
}
