/*
 * Shows the quick POS screen and hands its cart to the confirm step. onPay stores the cart JSON in
 * the current entry's saved state under "quickpos_cart" and then navigates to "confirm-sale",
 * whose destination reads that key from its previous entry.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.ui.QuickPOSScreen

/**
 * The returned lambda ignores its NavBackStackEntry parameter; the screen needs no route
 * arguments.
 */
internal fun QuickPosDestination(
    repository: AuthRepository,
    navController: NavHostController,
    lastNavAt: MutableLongState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    QuickPOSScreen(
        repository = repository,
        onBack = remember(navController) {
            {
                // popBackStack returns false when the stack had nothing to pop.
                if (!navController.popBackStack()) {
                    // Only in that case does back go to the dashboard through navigateToTopLevel.
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            }
        },
        onPay = remember(navController) {
            { cartJson: String ->
                // Hand the cart to the confirm screen through this entry's saved state
                navController.currentBackStackEntry
                    ?.savedStateHandle
                    ?.set("quickpos_cart", cartJson)
                // The cart has to be stored before this call; afterwards currentBackStackEntry
                // would be the confirm-sale entry instead of this one.
                navController.navigate("confirm-sale")
            }
        }
    )
}

/**
 * Builds the destination lambda and calls it with this scope and currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.quickPosScreen(authRepository: AuthRepository, navController: NavHostController, lastNavTime: MutableLongState) =
    QuickPosDestination(authRepository, navController, lastNavTime)(this, currentBackStackEntry)
