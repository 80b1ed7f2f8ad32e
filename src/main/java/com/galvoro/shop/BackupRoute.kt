/*
 * Supplies the content of the backup destination: BackupScreen, whose back action pops the
 * navigation stack or else hands dashboard and the shared lastNavAt to navigateToTopLevel.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.BackupScreen
import androidx.navigation.NavHostController

private class BackupRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // A false popBackStack result means there was no entry to return to; the dashboard
            // route is then used as the back destination.
            BackupScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}

/**
 * Each call builds a BackupRoute from its two arguments and invokes it at once with this scope and
 * currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.backupScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    BackupRoute(navController, lastNavTime)(this, currentBackStackEntry)
