/*
 * Shows the party list destination: the class keeps the nav controller and the shared
 * last-navigation timestamp, and its composable invoke reads an optional filter from the back
 * stack entry and wires PartyScreen's callbacks to routes. The extension function makes a new
 * instance on each call and runs it with its receiver scope and currentBackStackEntry.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.PartyScreen

internal class AppNavigationPartyContent(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // A missing arguments bundle or filter key yields null, which PartyScreen receives as its
        // initial filter.
        val filter = backStackEntry.arguments?.getString("filter")
        // Tab callbacks share lastNavAt through navigateToTopLevel. Party detail puts id and
        // type into the route unencoded, so each must stay a single path segment.
        PartyScreen(
            initialFilter = filter,
            onNavigateDashboard = { navigateToTopLevel(navController, lastNavAt,"dashboard") },
            onNavigateTransactions = { navigateToTopLevel(navController, lastNavAt,"transactions") },
            onNavigateInventory = { navigateToTopLevel(navController, lastNavAt,"inventory") },
            onNavigateMore = { navigateToTopLevel(navController, lastNavAt,"more") },
            onNavigateAddParty = { navController.navigate("shortcut/party-add") },
            onNavigatePartyDetail = { id, type -> navController.navigate("party-detail/$id/$type") }
        )
    }
}

/**
 * The instance holds only the two references passed in, so building one per call carries no state
 * between calls.
 */
@Composable
internal fun AnimatedContentScope.partyScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    AppNavigationPartyContent(navController, lastNavTime)(this, currentBackStackEntry)
