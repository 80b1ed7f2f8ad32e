/*
 * Provides the shared frame for the menu's sub-screens and a save helper for them.
 * MenuScreenScaffold puts the caller's content in a padded, scrolling column with 12 dp between
 * children, under a top bar and above a snackbar host. saveMerged writes to Firestore and reports
 * the outcome on a SnackbarHostState. A screen that passes one host to both sees its save messages
 * in its own scaffold.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

/** The More menu's screens: a top bar with the menu entry's title and a back icon over a scrolling column. */
@Composable
internal fun MenuScreenScaffold(
    title: String,
    onBack: () -> Unit,
    snackbarHostState: SnackbarHostState = remember { SnackbarHostState() },
    navigationIcon: @Composable () -> Unit = { NavigationIconContent(onBack)() },
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scaffold's inner padding is applied before verticalScroll, so the content scrolls
    // beneath the top bar. The 16 dp padding after it belongs to the scrolled content and moves
    // with it.
    Scaffold(
        topBar = { TopAppBar(title = { Text(title) }, navigationIcon = navigationIcon) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content
        )
    }
}

/** Merges data into the document and tells the outcome in a snackbar. */
internal suspend fun saveMerged(ref: DocumentReference, data: Map<String, Any?>, snackbarHostState: SnackbarHostState) {
    try {
        // SetOptions.merge() writes only the given keys and keeps the document's other fields. The
        // snackbar waits until the write task completes.
        ref.set(data, SetOptions.merge()).await()
        snackbarHostState.showSnackbar("সেভ করা হয়েছে")
    } catch (e: Exception) {
        snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
    }
}
