/*
 * Shows the sale screen focused on one transaction, taking its id from the entry's "id" argument;
 * a missing argument becomes "". Opening checkout from the screen navigates to "checkout/<txId>",
 * which CheckoutDestination handles.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.ui.SaleScreen

/**
 * Returns the content lambda for the sale-by-id route.
 */
internal fun SaleByIdDestination(
    repository: AuthRepository,
    navController: NavHostController,
    lastNavAt: MutableLongState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val id = backStackEntry.arguments?.getString("id") ?: ""
    SaleScreen(
        authRepository = repository,
        focusTxId = id,
        onBack = remember(navController) {
            {
                // popBackStack is false when nothing was popped.
                if (!navController.popBackStack()) {
                    // Then the dashboard is reached via navigateToTopLevel with lastNavAt.
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            }
        },
        onOpenCheckout = remember(navController) { { txId: String ->
            navController.navigate("checkout/$txId")
        } }
    )
}

/**
 * Builds the destination lambda and invokes it with this scope and currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.saleByIdScreen(authRepository: AuthRepository, navController: NavHostController, lastNavTime: MutableLongState) =
    SaleByIdDestination(authRepository, navController, lastNavTime)(this, currentBackStackEntry)
