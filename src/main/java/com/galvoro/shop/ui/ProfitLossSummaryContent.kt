/*
 * Renders a profit-and-loss summary inside a column: three labelled rows for sales, gross profit
 * and expenses, separated by dividers, then a bold net total row. The three totals are read from
 * MutableDoubleState holders during composition, so changes to them recompose this content.
 * netProfit is a plain Double fixed at construction, so it changes only when a new instance is
 * created. Each value's colour is picked from the theme by its sign.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ProfitLossSummaryContent(
    private val totalSales: MutableDoubleState,
    private val totalGrossProfit: MutableDoubleState,
    private val totalExpenses: MutableDoubleState,
    private val netProfit: Double
) {
    @Composable
    fun ColumnScope.Content() {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Zero or negative sales fall back to the muted onSurfaceVariant colour rather than
            // the error colour.
            PLRow("মোট বিক্রয় (Sales)", totalSales.doubleValue, if (totalSales.doubleValue > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant, true)
            HorizontalDivider(modifier = Modifier.padding(vertical=10.dp), color = MaterialTheme.colorScheme.surfaceVariant)
            // Only strictly positive gross profit uses primary; a gross profit of exactly zero
            // takes the error colour, even though the last argument, totalGrossProfit >= 0, is
            // still true for it.
            PLRow("গ্রস লাভ (Gross Profit)", totalGrossProfit.doubleValue, if (totalGrossProfit.doubleValue > 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, totalGrossProfit.doubleValue >= 0)
            HorizontalDivider(modifier = Modifier.padding(vertical=10.dp), color = MaterialTheme.colorScheme.surfaceVariant)
            // Any expense above zero is shown in the error colour, since expenses reduce the
            // result.
            PLRow("মোট খরচ (Expenses)", totalExpenses.doubleValue, if (totalExpenses.doubleValue > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, false)
            // A thicker outlineVariant divider with wider padding sets the net row apart from the
            // three rows above.
            HorizontalDivider(modifier = Modifier.padding(vertical=12.dp), thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
            
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("সর্বমোট (Net)", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // Unlike gross profit, a net of exactly zero is coloured primary. The Double is
                // interpolated unformatted, so -250.5 shows as "৳ -250.5".
                Text("৳ $netProfit", color = if(netProfit >= 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, fontSize = 18.sp, fontWeight = FontWeight.Black)
            }
        }
    }
}
