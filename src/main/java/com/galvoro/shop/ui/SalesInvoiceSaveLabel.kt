/*
 * Fills the caller's Row with the save button's content: a spinner while submitting is true,
 * otherwise a white icon, gap and label. Reading submitting.value here makes this content
 * recompose whenever the flag changes.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SaveAs
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SalesInvoiceSaveLabel(submitting: MutableState<Boolean>) {
    if (submitting.value) {
        // The 20dp spinner takes the place of the icon, gap and label together, so the label never
        // shows while a submit is running.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        // A null description leaves the text below as the only accessible label for the button.
        Icon(Icons.Default.SaveAs, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
        Spacer(modifier = Modifier.width(6.dp))
        Text("শুধু সেভ", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}
