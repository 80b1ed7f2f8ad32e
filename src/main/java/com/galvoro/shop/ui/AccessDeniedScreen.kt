/*
 * Renders a full-screen notice that the signed-in user may not view the named content: a lock icon
 * in the error colour above a centred message that starts with the title.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Shown in place of a report that the signed-in user's role may not open. */
@Composable
fun AccessDeniedScreen(title: String, padding: PaddingValues) {
    // The caller's padding is applied before the extra 32 dp, and spacedBy with CenterVertically
    // keeps 12 dp between icon and text while centring the pair vertically.
    Column(
        Modifier.fillMaxSize().padding(padding).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // With no content description, accessibility services skip the icon and announce only the
        // message.
        Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.error)
        Text("$title দেখার অনুমতি আপনার নেই", textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
