/*
 * Shows a full-width row of four report actions for a list of transaction maps. Two actions pass
 * that list, the Android context and the scope to exportTransactionsToCsv. The other two only
 * launch a coroutine on the given scope that shows a snackbar through the shared
 * SnackbarHostState.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AllTransactionsBottomBarActions(filtered: List<Map<String, Any>>, scope: CoroutineScope, snackbarHostState: SnackbarHostState) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The context is read once in the composable body because the click lambdas are not
        // composable and cannot read LocalContext themselves.
        val ctx = LocalContext.current
        BottomReportGeneralAction("CSV ডাউনলোড", Icons.Default.Download, { exportTransactionsToCsv(ctx, filtered, scope) })
        // The snackbar call runs in a coroutine launched on the caller's scope because the click
        // callback is not a coroutine itself.
        BottomReportGeneralAction("PDF প্রিন্ট", Icons.Default.Print, { scope.launch { showPdfFeatureSnackbar(snackbarHostState) } })
        // The Excel action reuses the CSV export
        BottomReportGeneralAction("Excel", Icons.Default.TableView, { exportTransactionsToCsv(ctx, filtered, scope) })
        BottomReportGeneralAction("শেয়ার", Icons.Default.Share, { scope.launch { showComingSoonSnackbar(snackbarHostState) } })
    }
}
