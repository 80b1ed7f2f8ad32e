/*
 * Shows the checkout screen for one transaction. The transaction id comes from the back stack
 * entry's "id" argument and goes to CheckoutScreen, with back and success callbacks wired to the
 * NavHostController. Success moves on to the receipt route for the same id.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.ui.CheckoutScreen

internal fun CheckoutDestination(
    repository: AuthRepository,
    navController: NavHostController,
    lastNavAt: MutableLongState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val id = backStackEntry.arguments?.getString("id") ?: ""
    CheckoutScreen(
        transactionId = id,
        authRepository = repository,
        onNavigateBack = remember(navController) {
            {
                // popBackStack returns false when nothing was popped, so only then does back fall
                // through to navigateToTopLevel with "dashboard" and lastNavAt.
                if (!navController.popBackStack()) {
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            }
        },
        onSuccess = remember(navController, id) { {
            navController.navigate("receipt/$id")
        } }
    )
}

/**
 * Builds the destination lambda and invokes it at once with this scope and currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.checkoutScreen(authRepository: AuthRepository, navController: NavHostController, lastNavTime: MutableLongState) =
    CheckoutDestination(authRepository, navController, lastNavTime)(this, currentBackStackEntry)
