/*
 * Supplies the content of the bill design destination, BillDesignScreen, with back wired to a
 * stack pop or, when nothing pops, to dashboard through navigateToTopLevel.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.BillDesignScreen
import androidx.navigation.NavHostController

private class BillDesignRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // Back pops when possible; a false result from popBackStack means no earlier
            // destination, so the screen hands off to dashboard instead.
            BillDesignScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}

/**
 * lastNavTime is handed to the route as lastNavAt; the route is built fresh for each call and
 * invoked with this scope and currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.billDesignScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    BillDesignRoute(navController, lastNavTime)(this, currentBackStackEntry)
