/*
 * Supplies the content of the data import destination: DataImportScreen, whose back action pops
 * the navigation stack or else sends dashboard with the shared lastNavAt to navigateToTopLevel.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.DataImportScreen
import androidx.navigation.NavHostController

private class DataImportRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // If popBackStack finds nothing to pop and returns false, back falls through to the
            // dashboard top-level route rather than being ignored.
            DataImportScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}

/**
 * Builds the route from its two arguments on every call and invokes it with this scope and
 * currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.dataImportScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    DataImportRoute(navController, lastNavTime)(this, currentBackStackEntry)
