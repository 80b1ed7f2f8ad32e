/*
 * Fills a button's row with either a progress spinner or an icon and label, depending on the
 * shared submitting flag.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SubmitButtonContent(submitting: MutableState<Boolean>) {
    // submitPayment sets this flag true before its batch write and false in its finally block, so
    // the spinner shows only while a submission is in flight.
    if (submitting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White
        )
    } else {
        // With a null description the icon is treated as decorative, leaving the label as the
        // spoken text.
        Icon(Icons.Default.CheckCircle, contentDescription = null)
        Spacer(Modifier.width(12.dp))
        Text(
            "পেমেন্ট কনফার্ম করুন",
            fontWeight = FontWeight.Bold
        )
    }
}
