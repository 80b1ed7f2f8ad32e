package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The tip under the profit and loss figures (a fixed text: the app has no analysis service). */
@Composable
fun AiInsightBox() {
    Row(Modifier.padding(12.dp)) {
        Icon(Icons.Default.Lightbulb, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(8.dp))
        Text("খরচ কমালে ও লাভজনক পণ্যের বিক্রি বাড়ালে নেট লাভ বাড়ে।", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
