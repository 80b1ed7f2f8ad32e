/*
 * Builds the profit-and-loss report destination as a composable content lambda; its onNavigateBack
 * pops the back stack and, when popBackStack reports false because nothing was popped, calls
 * navigateToTopLevel with "dashboard" and the shared lastNavAt state.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.ProfitLossReportScreen

internal fun profitLossReportRoute(
    navController: NavHostController,
    lastNavAt: MutableLongState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    ProfitLossReportScreen(
        onNavigateBack = {
            val popped = navController.popBackStack()
            if (!popped) {
                navigateToTopLevel(navController, lastNavAt, "dashboard")
            }
        },
    )
}

@Composable
internal fun AnimatedContentScope.profitLossReportScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    profitLossReportRoute(navController, lastNavTime)(this, currentBackStackEntry)
