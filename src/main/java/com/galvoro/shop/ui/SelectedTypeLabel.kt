/*
 * Shows the current transaction-type filter as a small text label followed by a down-arrow icon.
 * Both read one MutableState, so the row recomposes whenever the selected type changes elsewhere.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SelectedTypeLabel(selectedType: MutableState<String>) {
    Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // Each of the five known type keys maps to a fixed label. Any other value, including
        // "all", falls to the default label. Only an exact "all" gets onPrimary, so an unknown key
        // shows the default label in onSurfaceVariant.
        Text(when(selectedType.value) { "sale" -> "বিক্রি"; "purchase" -> "ক্রয়"; "expense" -> "খরচ"; "payment_in" -> "পেমেন্ট ইন"; "payment_out" -> "পেমেন্ট আউট"; else -> "সব লেনদেন" }, color = if (selectedType.value == "all") MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
        Spacer(Modifier.width(4.dp))
        // The tint repeats the text's colour rule so the label and the arrow always match.
        Icon(Icons.Default.KeyboardArrowDown, contentDescription = null, modifier = Modifier.size(16.dp), tint = if (selectedType.value == "all") MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
