/*
 * Shows the sale confirmation screen. It reads the cart JSON that the quick POS route stored in
 * the saved state of the entry below this one, under "quickpos_cart". It then wires back, confirm
 * and quick-add-party callbacks to navigation. The cart is null when there is no previous entry or
 * the key was never set.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.ui.ConfirmSaleScreen

/**
 * Returns a composable content lambda that a navigation graph can register for the "confirm-sale"
 * route.
 */
internal fun ConfirmSaleDestination(
    navController: NavHostController,
    repository: AuthRepository,
    lastNavAt: MutableLongState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    // Cart left by the quick POS screen on the previous entry
    val cartJson = navController.previousBackStackEntry
        ?.savedStateHandle
        ?.get<String>("quickpos_cart")
    ConfirmSaleScreen(
        repository = repository,
        onBack = remember(navController) {
            {
                // Falls back to the dashboard via navigateToTopLevel only when popBackStack finds
                // nothing to pop.
                if (!navController.popBackStack()) {
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            }
        },
        onConfirm = remember(navController) {
            { _: String ->
                navController.navigate("quick-pos") {
                    // Clears every entry above "dashboard" but keeps dashboard itself, so
                    // confirmed sales return to a fresh quick POS on top of it; the confirm
                    // callback's String argument is ignored.
                    popUpTo("dashboard") { inclusive = false }
                }
            }
        },
        onQuickAddParty = remember(navController) {
            { isEmi: Boolean ->
                navController.navigate("shortcut/party-add?isEmi=$isEmi")
            }
        },
        cartJson = cartJson
    )
}

/**
 * Builds the destination lambda and invokes it immediately with this scope and
 * currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.confirmSaleScreen(navController: NavHostController, authRepository: AuthRepository, lastNavTime: MutableLongState) =
    ConfirmSaleDestination(navController, authRepository, lastNavTime)(this, currentBackStackEntry)
