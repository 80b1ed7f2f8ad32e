/*
 * Supplies the content of the support destination: SupportScreen, whose back action pops the
 * navigation stack or falls back to the dashboard route.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.SupportScreen
import androidx.navigation.NavHostController

private class SupportRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // When popBackStack returns false because nothing could be popped, navigateToTopLevel
        // targets dashboard, passing lastNavAt along, so pressing back here never does nothing.
        SupportScreen(
            onBack = {
                if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
            },
        )
    }
}

/**
 * Builds a SupportRoute for each call and invokes it with this scope and currentBackStackEntry;
 * lastNavTime becomes the route's lastNavAt.
 */
@Composable
internal fun AnimatedContentScope.supportScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    SupportRoute(navController, lastNavTime)(this, currentBackStackEntry)
