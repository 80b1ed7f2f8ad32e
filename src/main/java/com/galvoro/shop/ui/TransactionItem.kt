/*
 * Holds the report pieces: a single-row wrapper, the card body that lays out one transaction's
 * text, a total tile, and a helper that publishes a finished query's list and sums into the
 * screen's state. The sums are computed by the caller and pass through updateSnapshotTotals into
 * the state holders that the screen reads.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A report row: TransactionRowContent's card; a tap opens it as TransactionOpenAction decides. */
@Composable
fun LazyItemScope.TransactionItem(tx: Map<String, Any?>, onOpenTransaction: (String, Boolean, Boolean) -> Unit) =
    TransactionRowContent(listOf(tx)) { m, _, _ -> TransactionOpenAction(m, onOpenTransaction)() }.invoke(this, 0)

@Composable
fun TransactionCardContent(
    customerName: String,
    typeLabel: String,
    shortId: String,
    createdAtStr: String,
    discountAmount: Double,
    extraChargeAmount: Double,
    amountFormatted: String,
) {
    Row(Modifier.padding(12.dp).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // The left column takes the remaining width, so a long customer name is cut with an
        // ellipsis rather than pushing the amounts off the row.
        Column(Modifier.weight(1f)) {
            Text(customerName, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(createdAtStr, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            // Discount and charge lines appear only when positive. toLong drops the fraction, so a
            // discount of 12.75 shows as 12.
            if (discountAmount > 0) Text("ডিসকাউন্ট -৳ ${discountAmount.toLong()}", color = Color(0xFFD32F2F), fontSize = 10.sp)
            if (extraChargeAmount > 0) Text("চার্জ +৳ ${extraChargeAmount.toLong()}", color = Color(0xFF388E3C), fontSize = 10.sp)
            Text("$typeLabel #$shortId", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            // amountFormatted is shown exactly as passed; the caller does the formatting.
            Text("৳ $amountFormatted", fontSize = 16.sp, fontWeight = FontWeight.Black)
        }
    }
}

/** A report total: title over "৳ amount"; flag picks the sales/purchase colour, else the payment one. */
@Composable
fun ReportStatInfo(modifier: Modifier, title: String, amount: Double, flag: Boolean = true) {
    Card(modifier) {
        Column(Modifier.padding(12.dp)) {
            Text(title, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.height(4.dp))
            // amount is printed with Double's own toString, so 1500 shows as 1500.0.
            Text("৳ $amount", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = if (flag) MaterialTheme.colorScheme.primary else Color(0xFF388E3C))
        }
    }
}

/**
 * Copies a finished computation into state: the list first, then the four totals. loading is
 * cleared last, so it turns off only once the figures are in place.
 */
internal fun updateSnapshotTotals(
    list: List<Map<String, Any>>,
    sumSales: Double,
    sumPurchases: Double,
    sumIn: Double,
    sumOut: Double,
    transactions: MutableState<List<Map<String, Any>>>,
    totalSales: MutableDoubleState,
    totalPurchases: MutableDoubleState,
    totalPaymentIn: MutableDoubleState,
    totalPaymentOut: MutableDoubleState,
    loading: MutableState<Boolean>,
) {
    transactions.value = list
    totalSales.doubleValue = sumSales
    totalPurchases.doubleValue = sumPurchases
    totalPaymentIn.doubleValue = sumIn
    totalPaymentOut.doubleValue = sumOut
    loading.value = false
}
