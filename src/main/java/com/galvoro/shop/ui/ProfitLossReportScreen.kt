/*
 * Shows a profit-and-loss summary for the shop over a chosen period. A filter label sets a start
 * date. A Firestore snapshot listener on the shop's "transactions" collection, limited to
 * documents whose createdAt is at or after that date, sums sales, gross profit and expenses into
 * Compose state on each snapshot, and net profit is derived from them on every recomposition.
 * Changing the filter disposes the old listener and registers a new one. Only an owner or a Full
 * access level sees the figures, and PLRow formats each labelled amount with a sign prefix.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.AppUtils
import com.galvoro.shop.utils.FirebaseUtils

import java.util.Calendar

/**
 * The listener is registered before the access check, so it runs whichever branch is drawn below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfitLossReportScreen(onNavigateBack: () -> Unit) {
    // The default label takes the branch that sets the start date to the first of the current
    // month.
    var selectedFilter by remember { mutableStateOf("এই মাস") }
    var loading by remember { mutableStateOf(true) }
    
    // These hold the sums from the last delivered snapshot and keep them until the next one,
    // including after a failed listen.
    var totalSales by remember { mutableDoubleStateOf(0.0) }
    var totalGrossProfit by remember { mutableDoubleStateOf(0.0) }
    var totalExpenses by remember { mutableDoubleStateOf(0.0) }

    // Recomputed on each recomposition, for example gross profit 1500 minus expenses 600 gives
    // 900.
    val netProfit = totalGrossProfit - totalExpenses

    // Keyed on selectedFilter, so picking another label disposes this effect and reruns it with a
    // new start date.
    DisposableEffect(selectedFilter) {
        val now = Calendar.getInstance()
        // Truncating to local midnight makes every range begin on a day boundary.
        now.set(Calendar.HOUR_OF_DAY, 0); now.set(Calendar.MINUTE, 0); now.set(Calendar.SECOND, 0); now.set(Calendar.MILLISECOND, 0)
        // "আজ" and any unmatched label leave the start at today's midnight.
        when (selectedFilter) {
            "আজ" -> {
            }
            "এই সপ্তাহ" -> {
                // This is seven days before today's midnight, so the range covers today plus the
                // seven days before it.
                now.add(Calendar.DAY_OF_YEAR, -7)
            }
            "এই বছর" -> {
                // This is midnight on January 1 of the current year.
                now.set(Calendar.DAY_OF_YEAR, 1)
            }
            "এই মাস" -> {
                // This is midnight on the first day of the current month.
                now.set(Calendar.DAY_OF_MONTH, 1)
            }
            else -> {
            }
        }
        val startDate = now.time

        // The progress bar shows until the first snapshot or error arrives for the new query.
        loading = true
        val registration = FirebaseUtils.getShopCollection("transactions")
            .whereGreaterThanOrEqualTo("createdAt", startDate)
            .addSnapshotListener { result, _ ->
                if (result != null) {
                    // Each snapshot carries the full matching result set rather than changes, so
                    // the sums restart from zero every time.
                    var sales = 0.0
                    var grossProfit = 0.0
                    var expenses = 0.0

                    for (d in result.documents) {
                        // Lowercasing lets "Sale" match "sale". A missing type becomes an empty
                        // string, and the when below then ignores the document.
                        val type = (d.getString("type") ?: "").lowercase()
                        // "amount" is read only when "totalAmount" is absent.
                        val amount = d.get("totalAmount") ?: d.get("amount")
                        // A value that is neither a number nor a string counts as 0.0.
                        val amt = when (amount) {
                            is Number -> amount.toDouble()
                            is String -> AppUtils.toNumber(amount)
                            else -> 0.0
                        }
                        // A missing or non-numeric profit becomes 0.0.
                        val profit = (d.get("profit") as? Number)?.toDouble() ?: 0.0

                        when (type) {
                            "sale" -> {
                                sales += amt
                                // A stored profit of exactly zero is treated like a missing one
                                // and falls through to the buy-price derivation.
                                if (profit != 0.0) {
                                    grossProfit += profit
                                } else if (amt > 0) {
                                    // No stored profit: derive it from the buy price
                                    val buyPrice = (d.get("totalBuyPrice") as? Number)?.toDouble()
                                    if (buyPrice != null) {
                                        // For example, amount 1000 with totalBuyPrice 800 adds
                                        // 200. Without a numeric totalBuyPrice, the sale adds
                                        // nothing to gross profit.
                                        grossProfit += (amt - buyPrice)
                                    }
                                }
                            }
                            "return" -> {
                                // A return reduces net sales by its amount and adds its stored
                                // profit unchanged.
                                sales -= amt
                                grossProfit += profit
                            }
                            "expense" -> {
                                expenses += amt
                            }
                        }
                    }
                    // The three totals are replaced only after the whole snapshot is summed.
                    totalSales = sales
                    totalGrossProfit = grossProfit
                    totalExpenses = expenses
                    loading = false
                } else loading = false // a failed listen ends the spinner
            }
        // This stops the listener when the filter changes or the screen leaves composition.
        onDispose { registration.remove() }
    }

    val role = ShopSession.role
    val accessLevel = ShopSession.accessLevel
    // Either condition alone grants access.
    val isOwnerOrFull = role == "owner" || accessLevel == "Full"

    if (!isOwnerOrFull) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("লাভ-ক্ষতির রিপোর্ট") },
                    navigationIcon = { NavigateBackIconButton(onNavigateBack) }
                )
            }
        ) { padding ->
            AccessDeniedScreen("লাভ-ক্ষতির রিপোর্ট", padding)
        }
        // The early return skips the report layout for users without access.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Column { Text("লাভ-ক্ষতির রিপোর্ট") } },
                navigationIcon = { NavigateBackIconButton(onNavigateBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
            // Filter Chips
            Box(modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(bottom = 16.dp)) {
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(0.5f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // Writing the new label into selectedFilter retriggers the DisposableEffect
                    // above.
                    FilterTabs(selected = selectedFilter, onSelected = { selectedFilter = it })
                }
            }
            
            HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
            
            if (loading) {
                // The bar sits above the figures, which still show the previous totals while
                // loading.
                LinearProgressIndicator(Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary)
            }

            Column(Modifier.padding(16.dp)) {
                // Summary
                val summaryContainerColor = if (netProfit >= 0) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.errorContainer
                // A net of exactly zero counts as profit for the colours and the label.
                val summaryContentColor = if (netProfit >= 0) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onErrorContainer
                Card(
                    Modifier.fillMaxWidth().padding(bottom = 16.dp), 
                    RoundedCornerShape(12.dp), 
                    colors = CardDefaults.cardColors(
                        containerColor = summaryContainerColor
                    )
                ) {
                    Column(Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(if (netProfit >= 0) "নেট লাভ" else "নেট ক্ষতি", color = summaryContentColor, fontSize = 11.sp)
                        // The Double is shown through its default string form, so 1234.5 shows as
                        // "৳ 1234.5".
                        Text("৳ ${netProfit}", color = summaryContentColor, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // P&L Details Card
                Text("হিসাবের বিবরণ", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 12.dp))
                
                Card(
                    Modifier.fillMaxWidth(),
                    RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                    elevation = CardDefaults.cardElevation(1.dp),
                    border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        // With isPositive true, the row always gets a "+" prefix, even when the
                        // value is negative.
                        PLRow("মোট বিক্রয় (নীট)", totalSales, MaterialTheme.colorScheme.onSurface, isPositive = true)
                        PLRow("পণ্যের প্রকৃত লাভ (Margin)", totalGrossProfit, MaterialTheme.colorScheme.primary, isPositive = true)
                        // With isPositive false, expenses of 500 show as "- ৳ 500.0".
                        PLRow("মোট খরচ", totalExpenses, MaterialTheme.colorScheme.error, isPositive = false)
                        
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        
                        // A negative net gets no prefix and shows its own minus sign, for example
                        // "৳ -200.0".
                        PLRow("নেট ফলাফল", netProfit, if (netProfit >= 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, isPositive = netProfit >= 0)
                    }
                }
                
                Spacer(Modifier.height(24.dp))

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                ) {
                    AiInsightBox()
                }

                Spacer(Modifier.height(80.dp))
            }
        }
    }
}

/**
 * Draws one title–amount pair, with the amount in the given colour on the right.
 */
@Composable
fun PLRow(title: String, value: Double, color: Color, isPositive: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        // The prefix is "+" when isPositive is set, "-" for a positive value otherwise, and
        // nothing for zero or negative values.
        Text("${if (isPositive) "+" else if (value > 0) "-" else ""} ৳ $value", color = color, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
