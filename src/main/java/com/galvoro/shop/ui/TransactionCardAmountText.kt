/*
 * Shows the small status label on a transaction card: the completed label when isComplete is true,
 * otherwise the due label, which adds the taka amount only when it is above zero.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class TransactionCardAmountText(
    private val tx: Map<String, Any?>,
    private val isComplete: Boolean,
) {
    @Composable
    operator fun invoke() {
        // A missing or non-numeric "dueAmount" reads as 0, and toLong() drops any fraction, so 12.9
        // becomes 12.
        val dueAmount = (tx["dueAmount"] as? Number)?.toLong() ?: 0L
        // isComplete is checked first, so a complete transaction with dueAmount 50 still gets the
        // completed label. An amount of 0 or -5 gets the bare due label with no number.
        val label = when {
                    isComplete -> "পরিশোধ হয়েছে"
                    dueAmount > 0 -> "বকেয়া (৳$dueAmount)"
                    else -> "বকেয়া"
                }
                // The text colour follows the same flag: onPrimaryContainer when complete,
                // onErrorContainer otherwise.
                Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = if (isComplete) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onErrorContainer,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
    }
}
