/*
 * Supplies the content of the category management destination as a composable lambda rather than a
 * route class; its only navigation is back, a stack pop with a dashboard fallback.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.CategoryManagementScreen

internal fun categoryManagementRoute(
    navController: NavHostController,
    lastNavAt: MutableLongState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    CategoryManagementScreen(
        onBack = remember(navController) {
            {
                // popBackStack returns false when there is nothing to pop, so fall back to the
                // dashboard rather than doing nothing.
                if (!navController.popBackStack()) {
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            }
        }
    )
}

@Composable
internal fun AnimatedContentScope.categoryManagementScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    categoryManagementRoute(navController, lastNavTime)(this, currentBackStackEntry)
