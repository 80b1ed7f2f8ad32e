/*
 * Draws the purchase button's inner content in a row: a 24 dp spinner while the shared submitting
 * flag is true, and the bold confirm label otherwise.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PurchaseButtonContent(private val submitting: androidx.compose.runtime.MutableState<Boolean>) {
    @Composable
    fun RowScope.Content() {
        // Reading the state value here makes this content recompose whenever the flag changes.
        if (submitting.value) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else {
            Text("ক্রয় কনফার্ম করুন", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}
