/*
 * Supplies the content of the all-transactions report. Back pops the stack or falls to dashboard,
 * and opening a row turns its id and two flags into a receipt or sale route on the same
 * navController.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.AllTransactionsReportScreen
import androidx.navigation.NavHostController

private class AllTransactionsReportRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            AllTransactionsReportScreen(
        onBack = {
            if (!navController.popBackStack()) {
                // popBackStack returned false, so there was no entry to go back to; dashboard is
                // opened through navigateToTopLevel instead.
                navigateToTopLevel(navController, lastNavAt, "dashboard")
            }
        },
        onOpenTransaction = { id, isReturn, isSale ->
            // The first flag takes precedence; with neither flag set nothing is opened.
            when {
                // navigate throws if no destination matches receipt/id or sale/id, so both routes
                // must be registered in the navController's graph.
                isReturn ->
                    navController.navigate("receipt/$id")
                // Reached only when isReturn is false: id 42 with isSale true opens sale/42, while
                // id 42 with both flags true opens receipt/42 from the branch above.
                isSale ->
                    navController.navigate("sale/$id")
            }
        },
    )
    }
}

/**
 * Creates the route for each call and runs it with the receiver scope and currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.allTransactionsReportScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    AllTransactionsReportRoute(navController, lastNavTime)(this, currentBackStackEntry)
