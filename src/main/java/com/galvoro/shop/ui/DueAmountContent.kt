/*
 * Shows one row, with the label on the left and the taka amount on the right, both in the theme's
 * error color.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The purchase's unpaid rest, which goes to the supplier's due. */
@Composable
internal fun DueAmountContent(dueAmount: State<Double>) {
    Row(Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text("বাকি", color = MaterialTheme.colorScheme.error)
        // Reading dueAmount.value here makes the row recompose whenever the state changes. The
        // Double is printed as it is, so 150.0 shows as "৳ 150.0".
        Text("৳ ${dueAmount.value}", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
    }
}
