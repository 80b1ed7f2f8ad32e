/*
 * Draws the label for the return-confirm button from a shared boolean state. While the state is
 * true it shows a white 24dp spinner, and otherwise a bold text label. The state is read inside
 * the composable, so the label recomposes whenever the holder flips the value.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ReceiptButtonLabel(private val isReturning: MutableState<Boolean>) {
  @Composable
  operator fun invoke(scope: RowScope) {
    if (isReturning.value) {
      CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 3.dp)
    } else Text(text = "রিটার্ন কনফার্ম করুন", fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
  }
}
