/*
 * Wraps the add-item screen as a navigation destination, reading an optional product id from the
 * back stack entry's arguments. Back first tries popBackStack, and only when nothing was popped
 * does it pass the controller and the long state to navigateToTopLevel with the dashboard route.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.AddItemScreen

/** Add-item flow — back pops to previous screen, else the dashboard. */
class AddItemDestination(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        AddItemScreen(
            productId = backStackEntry.arguments?.getString("productId"),
            onNavigateBack = {
                if (!navController.popBackStack()) {
                    // Runs only when popBackStack returned false, meaning no entry was popped.
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            },
        )
    }
}

@Composable
internal fun AnimatedContentScope.addItemWithProductScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    AddItemDestination(navController, lastNavTime)(this, currentBackStackEntry)
