/*
 * Builds the content of a bottom bar as a row of four report actions, each given a label, an icon
 * and a click handler. The caller supplies the coroutine scope and the snackbar host state, which
 * are read only when an action is clicked. A click launches a coroutine in that scope because
 * showSnackbar suspends and cannot run directly in the click lambda.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TableView
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A row-scoped slot calls it as `with(BottomAppBarContent(...)) { invoke() }`.
 */
@Suppress("FunctionName")
internal class BottomAppBarContent(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
) {
    @Composable
    fun RowScope.invoke() {
        // The report actions are not implemented yet; each one only shows a snackbar.
        fun showComingSoonMessage(action: String) {
            // Each click starts its own coroutine, so clicking returns at once. The shared host
            // state shows the resulting snackbars one after another.
            scope.launch {
                snackbarHostState.showSnackbar("$action ফিচারটি শীঘ্রই যুক্ত করা হবে")
            }
        }
        // The outer RowScope receiver is not used for layout. A new full-width Row with
        // SpaceBetween puts the first and last actions at the edges and spreads the others evenly
        // between them.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The action name passed to the snackbar matches the button label, so the message
            // names the button that was pressed.
            BottomReportGeneralAction(
                label = "ডাউনলোড",
                icon = Icons.Default.Download,
                onClick = { showComingSoonMessage("ডাউনলোড") },
            )
            BottomReportGeneralAction(
                label = "PDF প্রিন্ট",
                icon = Icons.Default.Print,
                onClick = { showComingSoonMessage("PDF প্রিন্ট") },
            )
            BottomReportGeneralAction(
                label = "Excel",
                icon = Icons.Default.TableView,
                onClick = { showComingSoonMessage("Excel") },
            )
            BottomReportGeneralAction(
                label = "শেয়ার",
                icon = Icons.Default.Share,
                onClick = { showComingSoonMessage("শেয়ার") },
            )
        }
    }
}
