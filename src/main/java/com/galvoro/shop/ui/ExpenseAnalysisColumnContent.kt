/*
 * Shows expense records grouped by category, one row per category, with the largest total first.
 * Each record is a string-keyed map. The category comes from "head", then from "category", and
 * otherwise from a fallback label. The amount is read from "amount" as any Number. Each group's
 * total is summed for sorting, for the maximum and again for each row, and every row receives the
 * first group's total as the maximum. An empty list shows a centred placeholder message instead of
 * rows.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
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

// ==========================================
// Column ভেতরের লেআউট
// ==========================================
@Composable
fun ExpenseAnalysisColumnContent(expenseData: List<Map<String, Any>>) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // ── ১. কলামের ভেতরের নিজস্ব টাইটেল / হেডার ───────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "খাত অনুযায়ী বিশ্লেষণ", 
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            Surface(
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                // The badge counts raw records, not categories: five records in two categories
                // show 5.
                Text(
                    "${expenseData.size}",
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    fontSize = 12.sp
                )
            }
        }
        
        Spacer(modifier = Modifier.height(16.dp))

        // ── ২. ক্যাটাগরি অনুযায়ী ডাটা গ্রুপ করা ──────────────────
        val groupedExpenses = expenseData.groupBy {
            // Safe casts make a non-String value fall through, so a record with head=5 and
            // category="Rent" is filed under "Rent".
            it["head"] as? String ?: it["category"] as? String ?: "অন্যান্য"
        }.entries.sortedByDescending {
            // A missing or non-numeric amount counts as 0.0. The sort is stable, so groups with
            // equal totals keep the order in which groupBy first met them.
            it.value.sumOf { exp -> (exp["amount"] as? Number)?.toDouble() ?: 0.0 }
        }

        if (groupedExpenses.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxWidth().height(100.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "কোনো খরচের খাত পাওয়া যায়নি", 
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 14.sp
                )
            }
        } else {
            // সর্বোচ্চ খরচ বের করা
            val maxCategoryTotal = groupedExpenses.firstOrNull()?.value
                ?.sumOf { (it["amount"] as? Number)?.toDouble() ?: 0.0 } ?: 1.0
                
            // The sort is descending, so the first group's sum is the largest total. Its 1.0
            // fallback applies only when there is no first group, and that cannot happen in this
            // branch.
            groupedExpenses.forEachIndexed { index, entry ->
                val catName    = entry.key
                val catList    = entry.value
                val catAmount  = catList.sumOf { (it["amount"] as? Number)?.toDouble() ?: 0.0 }
                val itemCount  = catList.size

                // Each row gets its own total and record count together with the shared largest
                // total.
                CategoryPremiumRow(catName, catAmount, maxCategoryTotal, itemCount)

                // Dividers appear only between rows: with three groups they follow indices 0 and
                // 1, never the last row.
                if (index < groupedExpenses.size - 1) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp),
                        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
                    )
                }
            }
        }
    }
}
