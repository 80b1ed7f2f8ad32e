/*
 * Shows the transaction list destination in the same shape as the party one: invoke reads an
 * optional filter, then gives TransactionListScreen callbacks that switch tabs through
 * navigateToTopLevel with the shared timestamp or open one transaction. The route for opening is
 * chosen from the completion flag alone.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.TransactionListScreen

internal class AppNavigationTransactionListContent(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Null when the entry has no arguments or no filter, so the list starts unfiltered.
        val filter = backStackEntry.arguments?.getString("filter")
        // The third callback argument is ignored; for example tid 42 with isComplete false goes to
        // sale/42, and with true to receipt/42.
        TransactionListScreen(
            initialFilter = filter,
            onNavigateToHome = { navigateToTopLevel(navController, lastNavAt,"dashboard") },
            onNavigateToParty = { navigateToTopLevel(navController, lastNavAt,"party") },
            onNavigateToInventory = { navigateToTopLevel(navController, lastNavAt,"inventory") },
            onNavigateToMore = { navigateToTopLevel(navController, lastNavAt,"more") },
            onOpenTransaction = { tid, isComplete, _ ->
                if (!isComplete) {
                    // An unfinished sale, held or a draft, opens the sale view to go on with it.
                    navController.navigate("sale/$tid")
                } else {
                    // A complete transaction opens the receipt route whatever the held flag says.
                    navController.navigate("receipt/$tid")
                }
            }
        )
    }
}

/**
 * Makes a new content object on each call and runs it against the receiver's current back stack
 * entry.
 */
@Composable
internal fun AnimatedContentScope.transactionsScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    AppNavigationTransactionListContent(navController, lastNavTime)(this, currentBackStackEntry)
