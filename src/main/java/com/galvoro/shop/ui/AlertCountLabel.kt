/*
 * Shows how many alerts the list holds as a small bold white label, such as "3 নতুন" for three
 * alerts.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AlertCountLabel(alerts: MutableState<List<Map<String, Any>>>) {
    // The value is read from the state on each composition, so the label shows the new count when
    // the list is replaced.
    Text(
        text = "${alerts.value.size} নতুন",
        modifier = Modifier.padding(
            horizontal = 8.dp,
            vertical = 2.dp,
        ),
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
    )
}
