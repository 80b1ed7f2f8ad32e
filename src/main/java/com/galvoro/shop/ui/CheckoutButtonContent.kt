/*
 * Builds the content for a checkout button's row, showing a small white progress spinner while a
 * submit is in flight and a bold 16sp text label otherwise.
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

/**
 * Returns a lambda rather than drawing directly, so the caller can pass it as a row-scoped content
 * slot for the button.
 */
@Composable
internal fun CheckoutButtonContent(
    submitting: MutableState<Boolean>,
): @Composable (RowScope.() -> Unit) {
    return {
        // The state is read inside the returned lambda, so the read happens when the row content
        // composes, and a change to the flag recomposes that content.
        if (submitting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 3.dp
            )
        } else {
            // The label text is fixed and is shown only while no submit is in progress.
            Text(
                "\u09ac\u09bf\u0995\u09cd\u09b0\u09df \u09b8\u09ae\u09cd\u09aa\u09a8\u09cd\u09a8",
                fontWeight = FontWeight.ExtraBold,
                fontSize = 16.sp
            )
        }
    }
}
