/*
 * Fills a button row with either a small progress spinner or a bold Bengali save label, depending
 * on the shared saving flag that saveProfile clears when it finishes.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.SaveButtonContent(saving: MutableState<Boolean>) {
    // Reading saving.value here makes this composable recompose whenever the flag flips, which
    // swaps the content.
    if (saving.value) {
        // At 24 dp and tinted onPrimary, the spinner sits inside a primary-coloured button.
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = MaterialTheme.colorScheme.onPrimary
        )
    } else {
        Text("প্রোফাইল সেভ করুন", fontWeight = FontWeight.Bold)
    }
}
