/*
 * Wraps the purchase screen as a navigation destination whose callbacks map to routes. Back pops
 * or falls back to the dashboard, and three shortcuts push the party-add, add-item and
 * accounts-manage routes onto the stack.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.PurchaseScreen

/** Purchase screen — back returns to the previous screen, else the dashboard. */
class PurchaseDestination(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Product arguments are read but not passed on to the screen.
        backStackEntry.arguments?.getString("productId")
        backStackEntry.arguments?.getString("productName")
        // Each shortcut calls navigate without options, so the new screen stacks above the
        // purchase screen and back from it returns here.
        PurchaseScreen(
            onNavigateBack = {
                if (!navController.popBackStack()) {
                    // Taken only when popBackStack returned false; lastNavAt is handed on without
                    // being read or changed here.
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            },
            onNavigateToPartyAdd = { navController.navigate("shortcut/party-add") },
            onNavigateToAddItem = { navController.navigate("shortcut/add-item") },
            onNavigateToAccounts = { navController.navigate("accounts-manage") },
        )
    }
}

/**
 * Constructs a destination on each call and invokes it at once with this scope and
 * currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.purchaseScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    PurchaseDestination(navController, lastNavTime)(this, currentBackStackEntry)
