/*
 * Renders one inventory entry of a lazy list as a card, reading a loosely typed product map whose
 * fields may arrive under several alternative keys. The class is itself a composable function of
 * (LazyItemScope, Int), so it can be passed where lazy item content is expected, and it looks up
 * its item by index in the list it was built with. Each field is resolved by trying keys in order,
 * then turned into text. Purchase price and stock are also kept as doubles, so their product can
 * be shown as a total stock value beneath five labelled metrics.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvoro.shop.utils.AppUtils

internal class InventoryItemContent(
    private val items: List<Any>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Each element is read as a map keyed by field name, and index selects it directly from
        // items.
        val item = items[index] as Map<String, Any>
        // Falls back from name to productName, then to a fixed placeholder; a non-String value
        // under either key is skipped rather than converted.
        val name = (item["name"] as? String) ?: (item["productName"] as? String) ?: "Unknown Item"
        // Numbers are truncated to whole units, so 99.9 becomes "99"; a String value, including
        // the "0" default, is shown unchanged.
        val sellPriceText = when (val sellPrice = item["sellPrice"] ?: item["price"] ?: "0") {
            is Number -> sellPrice.toDouble().toLong().toString()
            else -> sellPrice.toString()
        }
        // Unlike the sell price, a missing MRP reaches the null branch instead of getting a
        // default in the elvis chain.
        val mrpText = when (val mrp = item["mrp"] ?: item["mrpPrice"]) {
            is Number -> mrp.toDouble().toLong().toString()
            null -> "0"
            else -> mrp.toString()
        }
        // Cost and stock are parsed to doubles, not only formatted, because their product feeds
        // the total stock value.
        val purchaseValue = item["buyPrice"] ?: item["purchasePrice"] ?: item["costPrice"]
        // Any other type, or no value under all three keys, counts as 0.0.
        val purchaseNumber = when (purchaseValue) {
            is Number -> purchaseValue.toDouble()
            is String -> AppUtils.toNumber(purchaseValue)
            else -> 0.0
        }
        // Whole values drop the decimal part, so 120.0 shows "120" while 12.5 stays "12.5".
        val costText = if (purchaseNumber % 1.0 == 0.0) purchaseNumber.toLong().toString() else purchaseNumber.toString()
        // Three spellings of the wholesale key are tried in order, and the first non-null value
        // wins.
        val wholesaleText = when (val wholesale = item["wholesale"] ?: item["wholesalePrice"] ?: item["wholeSalePrice"]) {
            is Number -> wholesale.toDouble().toLong().toString()
            null -> "0"
            else -> wholesale.toString()
        }
        val stockValue = item["stock"] ?: item["quantity"]
        val stockNumber = when (stockValue) {
            is Number -> stockValue.toDouble()
            is String -> AppUtils.toNumber(stockValue)
            else -> 0.0
        }
        // Formatted like the cost, so a stock of 3.0 shows "3".
        val stockText = if (stockNumber % 1.0 == 0.0) stockNumber.toLong().toString() else stockNumber.toString()
        val totalStockValue = purchaseNumber * stockNumber
        // toLong truncates toward zero, so a cost of 2.5 times a stock of 3 gives 7.5, shown as
        // "7".
        val totalStockValueText = totalStockValue.toLong().toString()

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant)
        ) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    // Each of the four price metrics gets the same escaped prefix before its
                    // value, while the stock metric shows its number alone.
                    ItemMetric("\u09ac\u09bf\u0995\u09cd\u09b0\u09df \u09ae\u09c2\u09b2\u09cd\u09af", "\u09f3 $sellPriceText")
                    ItemMetric("\u0995\u09cd\u09b0\u09df \u09ae\u09c2\u09b2\u09cd\u09af", "\u09f3 $costText")
                    ItemMetric("MRP", "\u09f3 $mrpText")
                    ItemMetric("\u09aa\u09be\u0987\u0995\u09be\u09b0\u09bf", "\u09f3 $wholesaleText")
                    ItemMetric("\u09b8\u09cd\u099f\u0995", stockText)
                }
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.primaryContainer
                ) {
                    // Receives only the already formatted total, not the numbers behind it.
                    InventoryStockValueContent(
                        totalStockValue = totalStockValueText
                    )
                }
            }
        }
    }
}
