/*
 * Builds the inventory report destination as a composable content lambda whose onBack pops the
 * back stack or, if nothing was popped, calls navigateToTopLevel with "dashboard" and the shared
 * lastNavAt state.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.InventoryReportScreen

internal fun inventoryReportRoute(
    navController: NavHostController,
    lastNavAt: MutableLongState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    InventoryReportScreen(
        onBack = {
            val popped = navController.popBackStack()
            if (!popped) {
                navigateToTopLevel(navController, lastNavAt, "dashboard")
            }
        },
    )
}

@Composable
internal fun AnimatedContentScope.inventoryReportScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    inventoryReportRoute(navController, lastNavTime)(this, currentBackStackEntry)
