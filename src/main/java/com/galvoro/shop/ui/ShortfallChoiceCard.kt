/*
 * Shows a confirmed purchase-payment choice as a one-row card and lets the user reopen that
 * choice. The card reads shortfallChoice to pick its label. Its edit button resets the choice,
 * recomputes the purchase total and cash shortfall from the caller's buy-price and stock-count
 * text, and raises the caller's dialog flag. All the state belongs to the caller, so the label,
 * dialog and totals stay in step with anything else that reads them.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvoro.shop.utils.AppUtils

/**
 * Holds no state of its own. Every field is state owned by the caller, and the change button
 * writes back into four of them so the caller's dialog reacts.
 */
class ShortfallChoiceCard(
    private val buyPrice: MutableState<String>,
    private val stockCount: MutableState<String>,
    private val shortfallChoice: MutableState<String>,
    private val pendingTotalPurchase: MutableState<Double>,
    private val cashAccountBalance: MutableState<Double>,
    private val pendingShortfall: MutableState<Double>,
    private val showShortfallDialog: MutableState<Boolean>
) {
    /**
     * On tap, price 50 and count 10 with cash 300 give a total of 500 and a shortfall of 200. With
     * cash 600 the shortfall is 0, never negative.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // The outer row places the text group and the edit button at opposite ends.
        Row(modifier = Modifier.padding(16.dp).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            // A weight of 1 lets this group take all the leftover width, which keeps the button
            // pinned at the end.
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // A fixed check icon marks the choice as confirmed, whatever the label says.
                Icon(
                    Icons.Default.CheckCircle, contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
                Spacer(modifier = Modifier.width(12.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The heading is fixed, and only the label below it varies with the choice.
                    Text(text = "পেমেন্ট পদ্ধতি নিশ্চিত হয়েছে", color = MaterialTheme.colorScheme.primary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    // Reading the state here makes the card recompose when the choice changes.
                    val choice = shortfallChoice.value
                    // These keys must match the values stored in shortfallChoice. Any other value,
                    // including the "none" set on tap, gives an empty label.
                    val choiceLabel = when (choice) {
                        "owner_capital" -> "মালিক সব টাকা বিনিয়োগ করবেন"
                        "supplier_due" -> "ক্যাশ + সাপ্লায়ার বকেয়া"
                        "hybrid_owner" -> "ক্যাশ + মালিকের বিনিয়োগ"
                        else -> ""
                    }
                    Text(text = choiceLabel, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
            }
            // Clears the chosen payment method and reopens the shortfall dialog with fresh totals
            IconButton(onClick = {
                shortfallChoice.value = "none"
                val price = AppUtils.toNumber(buyPrice.value.trim())
                val count = AppUtils.toNumber(stockCount.value.trim())
                val total = price * count
                pendingTotalPurchase.value = total
                val remaining = total - cashAccountBalance.value
                val shortfall = remaining.coerceAtLeast(0.0)
                pendingShortfall.value = shortfall
                showShortfallDialog.value = true
            }, content = changePaymentButtonContent())
        }
    }
}

/** The content of the button that reopens the shortfall choice. */
fun changePaymentButtonContent(): @Composable () -> Unit = { Icon(Icons.Default.Edit, null) }
