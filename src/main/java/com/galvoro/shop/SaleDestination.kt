/*
 * Shows the sale screen with no focused transaction, with back and open-checkout callbacks wired
 * to the NavHostController. A transaction id "t1" from the screen opens route "checkout/t1".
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
 * Returns content that reads no route arguments, unlike SaleByIdDestination, which also passes
 * focusTxId.
 */
internal fun SaleDestination(
    repository: AuthRepository,
    navController: NavHostController,
    lastNavAt: MutableLongState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    SaleScreen(
        authRepository = repository,
        onBack = remember(navController) {
            {
                // popBackStack returns false when it had nothing to pop.
                if (!navController.popBackStack()) {
                    // Only then does back go to the dashboard via navigateToTopLevel.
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
 * Builds the destination lambda and calls it immediately with this scope and
 * currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.saleScreen(authRepository: AuthRepository, navController: NavHostController, lastNavTime: MutableLongState) =
    SaleDestination(authRepository, navController, lastNavTime)(this, currentBackStackEntry)
