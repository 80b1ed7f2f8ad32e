/*
 * Supplies the content of the desktop web destination, DesktopWebScreen, with back wired to a
 * stack pop or, when nothing pops, to dashboard through navigateToTopLevel.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.DesktopWebScreen
import androidx.navigation.NavHostController

private class DesktopWebRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // Back first tries popBackStack; only when it returns false, with no entry to pop,
            // does navigateToTopLevel send the user to dashboard.
            DesktopWebScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}

/**
 * lastNavTime reaches the route as lastNavAt; a new route is made per call and invoked with this
 * scope and currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.desktopWebScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    DesktopWebRoute(navController, lastNavTime)(this, currentBackStackEntry)
