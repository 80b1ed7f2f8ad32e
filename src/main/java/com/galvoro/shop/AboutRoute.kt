/*
 * Supplies the content of the about destination: AboutScreen with a back action that pops the
 * navigation stack or, when nothing pops, sends dashboard and the shared lastNavAt state to
 * navigateToTopLevel.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.AboutScreen
import androidx.navigation.NavHostController

private class AboutRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // Back pops this screen off the stack; if popBackStack returns false because it
            // cannot, navigateToTopLevel is asked for dashboard instead.
            AboutScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}

/**
 * A new AboutRoute is made on every call; it holds only the two constructor values and is invoked
 * at once with the receiver scope and currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.aboutScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    AboutRoute(navController, lastNavTime)(this, currentBackStackEntry)
