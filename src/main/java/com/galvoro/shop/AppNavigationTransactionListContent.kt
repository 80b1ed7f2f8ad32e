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
        // Null when the route carries no "filter" argument; it is passed through unchanged as the
        // screen's initial filter.
        val filter = backStackEntry.arguments?.getString("filter")
        TransactionListScreen(
            initialFilter = filter,
            onNavigateDashboard = { navigateToTopLevel(navController, lastNavAt,"dashboard") },
            onNavigateParty = { navigateToTopLevel(navController, lastNavAt,"party") },
            onNavigateInventory = { navigateToTopLevel(navController, lastNavAt,"inventory") },
            onNavigateMore = { navigateToTopLevel(navController, lastNavAt,"more") },
            onNavigateSale = { tid, isDraft, isReadonly ->
                if (!isDraft && isReadonly) {
                    // Only a finalized read-only transaction opens the sale view. A non-draft
                    // editable one triggers no navigation.
                    navController.navigate("sale/$tid")
                } else if (isDraft) {
                    // Drafts open the receipt route whatever the read-only flag says.
                    navController.navigate("receipt/$tid")
                }
            }
        )
    }
}

@Composable
internal fun AnimatedContentScope.transactionsScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    AppNavigationTransactionListContent(navController, lastNavTime)(this, currentBackStackEntry)
