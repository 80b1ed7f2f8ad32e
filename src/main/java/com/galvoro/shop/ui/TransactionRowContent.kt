/*
 * Renders one row of a transaction list as a bordered, clickable card. It reads a loosely typed
 * map for the given index and turns its type, id, amount, party name and charges into display
 * strings and numbers. These values go to TransactionCardContent. Tapping the card passes the raw
 * map, the normalized type and the id back through onOpenTransaction.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import java.util.Locale

internal class TransactionRowContent(
    private val items: List<Map<String, Any?>>,
    private val onOpenTransaction: (Map<String, Any?>, String, String) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items' bounds, or the list lookup throws.
        val item = this.items[index]
        // A missing or non-string type falls back to "sale", and lowercasing lets "SALE" match the
        // branches below.
        val safeTxType = (item["type"] as? String)?.lowercase() ?: "sale"
        val safeOrderId = (item["id"] as? String) ?: ""
        // Keeps the last four characters as a short reference, so "ORD12345" becomes "2345". Ids
        // of four or fewer characters stay whole, and an empty id stays empty.
        val shortId = if (safeOrderId.length > 4) safeOrderId.takeLast(4) else safeOrderId
        val typeLabel = when (safeTxType) {
            "sale" -> "বিক্রি"
            "return" -> "রিটার্ন"
            "expense" -> "খরচ"
            "payment_in" -> "পেমেন্ট ইন"
            "payment_out" -> "পেমেন্ট আউট"
            "purchase" -> "\u0995\u09cd\u09b0\u09df"
            else -> "বিক্রি"
        }
        // Computed per type but not passed on to the card
        val typeColor = when (safeTxType) {
            "sale" -> MaterialTheme.colorScheme.primary
            "return" -> Color(0xFFF57C00)
            "expense" -> Color(0xFFD32F2F)
            "payment_in" -> Color(0xFF388E3C)
            "payment_out" -> Color(0xFFD32F2F)
            "purchase" -> Color(0xFF388E3C)
            else -> MaterialTheme.colorScheme.primary
        }
        // totalAmount takes precedence, and amount is used only when totalAmount is null or
        // absent.
        val rawAmount = item["totalAmount"] ?: item["amount"]
        val amountFormatted = when (rawAmount) {
            is Number -> {
                // Sale and "income" amounts are shown without sign, while other types keep it, so
                // an expense of -40 shows as "-40".
                val shownValue = if (safeTxType == "sale" || safeTxType == "income") {
                    kotlin.math.abs(rawAmount.toDouble())
                } else {
                    rawAmount.toDouble()
                }
                // Whole values drop decimals, so 250.0 prints "250" while 12.5 prints "12.50".
                // Locale.US keeps a dot separator.
                if (shownValue % 1.0 == 0.0) {
                    "${shownValue.toLong()}"
                } else {
                    String.format(Locale.US, "%.2f", shownValue)
                }
            }
            // A missing amount shows "0", and a non-numeric value is shown through toString.
            null -> "0"
            else -> rawAmount.toString()
        }
        // The first non-null name key wins, and "Walk-in" is used when none is present.
        val rawCustomerName = item["customerName"] ?: item["partyName"] ?: item["supplierName"] ?: item["productName"] ?: "Walk-in"
        // A blank name, the text "null" or "Walk-in" is replaced by a cash label built from the
        // type label.
        val customerName = if (rawCustomerName.toString().isBlank() || rawCustomerName.toString() == "null" || rawCustomerName.toString() == "Walk-in") "নগদ $typeLabel" else rawCustomerName.toString()
        val createdAtStr = (item["createdAtStr"] as? String) ?: ""
        // A missing or non-numeric discount or extra charge becomes 0.0.
        val discountAmount = (item["discountAmount"] as? Number)?.toDouble() ?: 0.0
        val extraChargeAmount = (item["extraChargeAmount"] as? Number)?.toDouble() ?: 0.0

        // The click handler re-reads the id from the map, so the callback gets the full id rather
        // than shortId, or an empty string.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .clickable(
                    onClick = {
                        onOpenTransaction(item, safeTxType, (item["id"] as? String) ?: "")
                    },
                ),
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
            content = {
                TransactionCardContent(
                    customerName = customerName,
                    typeLabel = typeLabel,
                    shortId = shortId,
                    createdAtStr = createdAtStr,
                    discountAmount = discountAmount,
                    extraChargeAmount = extraChargeAmount,
                    amountFormatted = amountFormatted,
                )
            },
        )
    }

}
