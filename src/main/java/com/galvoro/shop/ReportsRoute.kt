/*
 * Connects the reports hub screen to navigation. Content creates one remembered callback per
 * report destination and passes them all to ReportsScreen. Most callbacks push a route onto the
 * back stack. The inventory list and the back fallback go through navigateToTopLevel with the
 * shared lastNavAt state.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.ReportsScreen

internal class ReportsRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack returns false when nothing was popped, and only in that case does the
        // dashboard fallback run.
        val onBack: () -> Unit = remember(navController) { { if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard") } }
        // The filter value is placed into the query string as it is given. For example, "sale"
        // navigates to "transactions?filter=sale".
        val onTransactionsFilter: (String) -> Unit = remember(navController) { { type -> navController.navigate("transactions?filter=$type") } }
        val onAllTransactions: () -> Unit = remember(navController) { { navController.navigate("all-transactions-report") } }
        val onInventory: () -> Unit = remember(navController) { { navController.navigate("inventory-report") } }
        val onProfitLoss: () -> Unit = remember(navController) { { navController.navigate("profit-loss-report") } }
        val onPartyFilter: (String) -> Unit = remember(navController) { { filter -> navController.navigate("party?filter=$filter") } }
        // Unlike the other report links, this one switches to the top-level inventory destination
        // rather than pushing a report route.
        val onInventoryList: () -> Unit = remember(navController) { { navigateToTopLevel(navController, lastNavAt, "inventory") } }
        val onExpenseAnalysis: () -> Unit = remember(navController) { { navController.navigate("expense-analysis") } }
        ReportsScreen(
            onBack = onBack,
            onTransactionsFilter = onTransactionsFilter,
            onAllTransactions = onAllTransactions,
            onInventory = onInventory,
            onProfitLoss = onProfitLoss,
            onPartyFilter = onPartyFilter,
            onInventoryList = onInventoryList,
            onExpenseAnalysis = onExpenseAnalysis,
        )
    }
}

@Composable
internal fun AnimatedContentScope.reportsScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    ReportsRoute(navController, lastNavTime).Content(this, currentBackStackEntry)
