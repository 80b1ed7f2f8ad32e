/*
 * Builds the top app bar for the transaction list on the surface colour, with the title and
 * navigation icon supplied by the caller. Its one action is a settings button that does not
 * navigate. A tap launches a coroutine on the given scope that shows a snackbar through the shared
 * SnackbarHostState.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TransactionListTopBarContent(
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val title: @Composable () -> Unit,
    private val navigationIcon: @Composable () -> Unit,
    private val settingsIcon: @Composable () -> Unit,
) {
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = title,
            navigationIcon = navigationIcon,
            actions = { TopAppBarActions() },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
        )
    }

    @Composable
    private fun TopAppBarActions() {
        // showSnackbar suspends until the snackbar is dismissed, so it runs inside scope.launch
        // rather than in the click lambda. If the user taps repeatedly, each tap queues another
        // request on the host state.
        IconButton(onClick = { scope.launch { snackbarHostState.showSnackbar("সেটিংস ফিচারে কাজ চলছে") } }) {
                                settingsIcon()
                            }
    }
}
