/*
 * Supplies the content of the notebook destination: NotebookScreen, whose back action pops the
 * stack or hands dashboard and the shared lastNavAt to navigateToTopLevel.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.NotebookScreen
import androidx.navigation.NavHostController

private class NotebookRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // popBackStack returning false leaves this screen with nothing beneath it, so the
            // dashboard fallback keeps back from being a dead end.
            NotebookScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}

/**
 * Each call creates a NotebookRoute from its two arguments and runs it with the receiver scope and
 * currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.notebookScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    NotebookRoute(navController, lastNavTime)(this, currentBackStackEntry)
