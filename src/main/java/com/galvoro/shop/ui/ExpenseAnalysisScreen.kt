/*
 * Shows the shop's expenses for a chosen period. ExpenseAnalysisScreen loads transaction documents
 * created on or after the period start from the shop's "transactions" collection, keeps those
 * typed "expense", and sums their amounts. It then passes the list and the total to the card
 * composables. Picking another tab in the filter row changes the key of the LaunchedEffect, which
 * runs the load again. PremiumExpenseBarChart groups expense maps by two-digit day of month and
 * draws seven bars scaled to the largest. CategoryPremiumRow draws one category with its share of
 * a total as a bar.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.firebase.Timestamp
import com.galvoro.shop.utils.FirebaseUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.tasks.await

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExpenseAnalysisScreen(onNavigateBack: () -> Unit) {
    // The tab string must match one of the branches in the date switch below; the monthly tab is
    // selected on first composition.
    var selectedTab by remember { mutableStateOf("মাসিক") }
    var totalExpense by remember { mutableDoubleStateOf(0.0) }
    var expenseData by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on selectedTab, so each tab change cancels the running load and starts a new one.
    // Setting loading first swaps the cards for the spinner until the load ends.
    LaunchedEffect(selectedTab) {
        loading = true
        try {
            // Truncated to midnight today in the device's time zone, so every period starts at a
            // day boundary.
            val calendar = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }
            // For example, on the 15th, the monthly tab gives the 1st at 00:00. The quarterly tab
            // steps back three months from today's midnight rather than to a quarter start, and
            // the weekly tab steps back seven days. An unmatched tab falls back to today.
            val startDate = when (selectedTab) {
                "দৈনিক" -> calendar.time
                "মাসিক" -> { calendar.set(Calendar.DAY_OF_MONTH, 1); calendar.time }
                "ত্রৈমাসিক" -> { calendar.add(Calendar.MONTH, -3); calendar.time }
                "সাপ্তাহিক" -> { calendar.add(Calendar.DAY_OF_YEAR, -7); calendar.time }
                else -> calendar.time
            }

            // The query filters only on createdAt, so it fetches every transaction type since
            // startDate. The expense filter is applied client-side below.
            val snapshot = FirebaseUtils.getShopCollection("transactions")
                .whereGreaterThanOrEqualTo("createdAt", startDate)
                .get().await()

            // mapNotNull drops documents whose data is null. The document id is added under the
            // "id" key, and with Map.plus it replaces any stored "id" field.
            val list = snapshot.documents.filter { it.getString("type") == "expense" }
                .mapNotNull { doc -> 
                    doc.data?.plus("id" to doc.id)
                }
            expenseData = list
            // A missing or non-numeric amount counts as zero, so amounts 120, "abc" and 80 give
            // 200.
            totalExpense = list.sumOf { (it["amount"] as? Number)?.toDouble() ?: 0.0 }
        } catch (e: Exception) {
            // A failed load shows no figures rather than the previous period's as this one's, and
            // says so.
            expenseData = emptyList()
            totalExpense = 0.0
            loading = false
            // showSnackbar suspends until the message is dismissed or times out. Clearing loading
            // just before it lets the empty cards show while the message is up.
            snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
        } finally {
            // This also runs if the coroutine ends early, so the spinner does not stay on after a
            // finished or abandoned load.
            loading = false
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("ব্যয় বিশ্লেষণ", fontWeight = FontWeight.Bold) },
                navigationIcon = { NavigateBackIcon(onNavigateBack) },
                actions = {
                    IconButton(onClick = {}) {
                        ExpenseAnalysisShareIcon()
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            
            Box(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(bottom = 16.dp)) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // The callback writes selectedTab, which restarts the LaunchedEffect above.
                    ExpenseFilterTabs(selectedTab) { selectedTab = it }
                }
            }

            if (loading) {
                // A fixed 200dp height keeps the layout from collapsing while no cards are shown.
                Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
                }
            } else {
                Spacer(Modifier.height(16.dp))
                
                val cardPadding = 16.dp
                val cardShape = RoundedCornerShape(16.dp)
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = cardPadding).shadow(elevation = 4.dp, shape = cardShape),
                    shape = cardShape,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    // Receives the same list and total the load produced, so the header figure and
                    // the list below always agree.
                    ExpenseCardContent(selectedTab, totalExpense, expenseData)
                }

                Spacer(Modifier.height(24.dp))

                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = cardPadding).shadow(elevation = 4.dp, shape = cardShape),
                    shape = cardShape,
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    ExpenseAnalysisColumnContent(expenseData)
                }

                Spacer(Modifier.height(40.dp))
            }
        }
    }
}

@Composable
fun PremiumExpenseBarChart(expenses: List<Map<String, Any>>, timeTab: String) {
    // There are always seven slots. Days without data stay at zero and are still drawn with the
    // minimum bar height.
    val bars = FloatArray(7)
    if (expenses.isNotEmpty()) {
        // The key holds only the day of the month. In the quarterly view, the 5th of January and
        // the 5th of February both add into "05".
        val sdf = SimpleDateFormat("dd", Locale.getDefault())
        val dailyMap = mutableMapOf<String, Double>()
        
        expenses.forEach { expense ->
            val date = expense["createdAt"]?.let {
                // A createdAt of any other type, or a missing one, goes into a single "?" bucket.
                when(it) { is Timestamp -> sdf.format(it.toDate()); is Date -> sdf.format(it); else -> "?" }
            } ?: "?"
            val amt = (expense["amount"] as? Number)?.toDouble() ?: 0.0
            dailyMap[date] = (dailyMap[date] ?: 0.0) + amt
        }
        
        // String sort orders "01" to "31", and "?" sorts after the digits. takeLast therefore
        // keeps the seven highest day keys, including "?". For example, days 03, 10 and 28 fill
        // bars 0 to 2.
        val lastSevenDays = dailyMap.entries.sortedBy { it.key }.takeLast(7)
        lastSevenDays.forEachIndexed { index, entry -> bars[index] = entry.value.toFloat() }
    }

    // A floor of 1 prevents division by zero when every bar is zero, and keeps tiny totals from
    // filling the full height.
    val maxVal = (bars.maxOrNull() ?: 1f).coerceAtLeast(1f)
    val primaryColor = MaterialTheme.colorScheme.primary

    Canvas(modifier = Modifier.fillMaxSize()) {
        val w = size.width; val h = size.height
        val barWidth = 24.dp.toPx()
        // Seven bars leave eight equal gaps. If w is 400px and barWidth is 48px at density 2,
        // spacing is (400 − 336) / 8 = 8px.
        val spacing = (w - (barWidth * 7)) / (7 + 1)

        // Five dashed lines sit at the bottom, at each quarter of the height, and at the top (i =
        // 4 gives y = 0).
        for (i in 0 until 5) {
            val y = h - (h / 4) * i
            drawLine(Color.Gray.copy(0.2f), Offset(0f, y), Offset(w, y), strokeWidth = 2f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(10f, 10f)))
        }

        bars.forEachIndexed { index, value ->
            val barHeight = ((value / maxVal) * (h * 0.9f)).coerceAtLeast(10f)
            val startX = spacing + (index * (barWidth + spacing))
            val startY = h - barHeight

            // The gradient runs from the bar's own top to the canvas bottom, so every bar shows
            // the full colour ramp whatever its height.
            drawRoundRect(
                brush = Brush.verticalGradient(listOf(primaryColor.copy(0.8f), primaryColor), startY = startY, endY = h),
                topLeft = Offset(startX, startY),
                size = Size(barWidth, barHeight),
                cornerRadius = CornerRadius(12f, 12f)
            )
        }
    }
}

@Composable
fun CategoryPremiumRow(category: String, amount: Double, total: Double, count: Int) {
    // Clamping total to 1 avoids division by zero. For example, amount 250 with a total of 1000
    // gives a progress of 0.25.
    val progress = (amount / total.coerceAtLeast(1.0)).toFloat()
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Surface(modifier = Modifier.size(40.dp), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            Box(contentAlignment = Alignment.Center) {
                // The badge shows the category's first character. An empty category leaves the
                // badge blank.
                Text(category.take(1), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text(category, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
                // toLong drops the fraction, so 99.9 shows as "৳ 99".
                Text("৳ ${amount.toLong()}", color = Color(0xFFE53935), fontSize = 14.sp, fontWeight = FontWeight.Black)
            }
            Spacer(Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f).height(6.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant)) {
                    // The red inner bar fills the progress fraction of the grey track's width.
                    Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(progress).clip(CircleShape).background(Color(0xFFE53935)))
                }
                Spacer(Modifier.width(12.dp))
                Text("$count টি বিল", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
            }
        }
    }
}
