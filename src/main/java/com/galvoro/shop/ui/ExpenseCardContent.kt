/*
 * Lays out the body of an expense summary card. A small caption built from the tab name sits above
 * the total in large bold error-colored text, with a bar chart underneath.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The expense analysis total for the chosen tab over its bar chart. */
@Composable
fun ExpenseCardContent(selectedTab: String, totalExpense: Double, expenseData: List<Map<String, Any>>) {
    Column(Modifier.padding(16.dp)) {
        Text("$selectedTab মোট খরচ", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // totalExpense is printed without formatting, so 1200.5 shows as "৳ 1200.5".
        Text("৳ $totalExpense", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(12.dp))
        // The Box fixes the chart at full width and 160 dp high. PremiumExpenseBarChart draws
        // inside that area from the same data and tab.
        Box(Modifier.fillMaxWidth().height(160.dp)) { PremiumExpenseBarChart(expenseData, selectedTab) }
    }
}

/**
 * A share icon with no content description, so screen readers give it no label of its own. It is
 * left to the caller to wrap it in a button.
 */
@Composable
fun ExpenseAnalysisShareIcon() = Icon(Icons.Default.Share, contentDescription = null)
