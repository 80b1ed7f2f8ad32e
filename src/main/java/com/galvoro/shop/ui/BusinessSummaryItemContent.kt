/*
 * Draws the business summary as one lazy-list item. It reads the caller's mutable long states
 * during composition, so any change to them redraws the figures shown. Four asset tiles come
 * first, in two equal-width rows. Two cards follow, which hand the same state objects on to
 * SalesSummaryContent and ProfitSummaryContent, then a note surface. Last comes a header row whose
 * button starts a CSV export of the transaction list.
 */
package com.galvoro.shop.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/** Summary list item: asset cards, the two summary cards, the note surface and the CSV export row. */
@Composable
internal fun LazyItemScope.BusinessSummaryItemContent(
    cashInHand: MutableLongState,
    bankBalance: MutableLongState,
    stockVal: MutableLongState,
    dueNonEmi: MutableLongState,
    emiDue: MutableLongState,
    salesM: MutableLongState,
    purchaseM: MutableLongState,
    expM: MutableLongState,
    paymentInM: MutableLongState,
    paymentOutM: MutableLongState,
    discountM: MutableLongState,
    creditSalesM: MutableLongState,
    totalPayable: MutableLongState,
    profitM: MutableLongState,
    context: Context,
    scope: CoroutineScope,
    transactionsList: MutableState<List<Map<String, Any>>>,
) {
    // spacing is used for the header's bottom padding, the gaps between tiles and rows, and every
    // corner radius, so changing it changes all of them at once. sectionGap separates the major
    // blocks, and borderWidth is shared by both cards and the note surface.
    val spacing = 12f
    val sectionGap = 24f
    val borderWidth = 0.5f
    Text("আর্থিক অবস্থা (Assets)", modifier = Modifier.padding(bottom = spacing.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    // Each tile has weight(1f), so the two tiles split the row width evenly after the spacedBy
    // gap. Top alignment keeps tiles of different heights lined up at their top edge.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing.dp), verticalAlignment = Alignment.Top) {
        // Amounts are shown as the raw long behind a taka sign, with no grouping separators, so
        // 125000 appears as "৳ 125000".
        SummaryStatCard(modifier = Modifier.weight(1f), title = "হাতে নগদ (Cash)", value = "৳ ${cashInHand.longValue}", icon = Icons.Default.Payments, color = Color(0xFF2BB673))
        SummaryStatCard(modifier = Modifier.weight(1f), title = "মোবাইল ব্যাংক", value = "৳ ${bankBalance.longValue}", icon = Icons.Default.AccountBalance, color = Color(0xFF2196F3))
    }
    Spacer(modifier = Modifier.height(spacing.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(spacing.dp), verticalAlignment = Alignment.Top) {
        SummaryStatCard(modifier = Modifier.weight(1f), title = "মজুদ পণ্য (Stock)", value = "৳ ${stockVal.longValue}", icon = Icons.Default.Inventory2, color = Color(0xFFFF9800))
        // Receivable is the sum of the non-EMI dues and the EMI dues, for example 1500 and 2500
        // give "৳ 4000".
        SummaryStatCard(modifier = Modifier.weight(1f), title = "পাওনা (Receivable)", value = "৳ ${dueNonEmi.longValue + emiDue.longValue}", icon = Icons.Default.ArrowDownward, color = Color(0xFF4CAF50))
    }
    Spacer(modifier = Modifier.height(sectionGap.dp))
    // The ten states are passed by position, so their order must match SalesSummaryContent's
    // parameter list. A swap here would show one figure under another's label without any compile
    // error, since all of them share one type.
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(spacing.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface), border = BorderStroke(borderWidth.dp, MaterialTheme.colorScheme.outlineVariant)) { SalesSummaryContent(salesM, purchaseM, expM, paymentInM, paymentOutM, discountM, creditSalesM, dueNonEmi, emiDue, totalPayable) }
    Spacer(modifier = Modifier.height(sectionGap.dp))
    // The profit card gets the asset states plus profit and payable. Its 30% alpha surfaceVariant
    // background sets it apart from the opaque sales card above it.
    Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(spacing.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)), border = BorderStroke(borderWidth.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))) { ProfitSummaryContent(cashInHand, bankBalance, stockVal, dueNonEmi, emiDue, profitM, totalPayable) }
    Spacer(modifier = Modifier.height(sectionGap.dp))
    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(spacing.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), border = BorderStroke(borderWidth.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))) { SummaryNoteContent() }
    Spacer(modifier = Modifier.height(sectionGap.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("বিস্তারিত লেনদেন বিবরণী", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // The lambda reads transactionsList.value only when tapped, so the export gets the list as
        // it stands at click time rather than at composition. The context and coroutine scope are
        // passed along with it.
        TextButton(onClick = { exportSummaryToCsv(context, transactionsList.value, scope) }) { ExportButtonContent() }
    }
    // A fixed 8 dp gap ends the item below the export header row.
    Spacer(modifier = Modifier.height(8.dp))
}
