/*
 * Fills a button's row with an 18dp icon, an 8dp gap and a Bengali label that depends on the
 * current fingerprint count.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.RemoveButtonContent(fingerprintCount: MutableState<Int>) {
    // contentDescription is null, so accessibility services announce only the Text label that
    // follows.
    Icon(Icons.Default.RemoveCircleOutline, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    // Reading fingerprintCount.value here recomposes the label whenever the count changes. For
    // example, a count of 2 picks the first text, while 1, 0 or a negative count picks the second.
    Text(if (fingerprintCount.value > 1) "একটি আঙুলের ছাপ সরান" else "সকল মুছুন")
}
