/*
 * Keeps two fixed composable texts for the history panel as lambdas, so callers invoke them like
 * any composable without arguments, and each sets its own padding, color and size.
 */
package com.galvoro.shop.ui.staff.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object MyHistoryPanelTexts {
    internal val noRecordsText: @Composable () -> Unit = {
        Text(
            text = "\u099a\u09b2\u09a4\u09bf \u09ae\u09be\u09b8\u09c7 \u0995\u09cb\u09a8\u09cb \u09b0\u09c7\u0995\u09b0\u09cd\u09a1 \u09a8\u09c7\u0987\u0964",
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 13.sp
        )
    }

    /**
     * Takes its color from the theme's error role and is smaller and bold, so it stands apart from
     * the muted empty-list text.
     */
    internal val absentLabel: @Composable () -> Unit = {
        Text(
            text = "\u0985\u09a8\u09c1\u09aa\u09b8\u09cd\u09a5\u09bf\u09a4",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.error,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
