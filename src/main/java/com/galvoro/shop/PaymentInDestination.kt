/*
 * Wraps the payment-in screen as a navigation destination, passing it the party id and name read
 * from the back stack entry's arguments. Back pops the stack, and falls back to navigateToTopLevel
 * with the dashboard route when nothing was popped.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.PaymentInScreen

/** Payment-in for an optional party — back returns to the previous screen, else the dashboard. */
class PaymentInDestination(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Either argument is null when the arguments bundle is absent or lacks that key, and the
        // screen receives it as is.
        PaymentInScreen(
            partyId = backStackEntry.arguments?.getString("partyId"),
            partyName = backStackEntry.arguments?.getString("partyName"),
            onBack = {
                if (!navController.popBackStack()) {
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            },
        )
    }
}

@Composable
internal fun AnimatedContentScope.paymentInScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    PaymentInDestination(navController, lastNavTime)(this, currentBackStackEntry)
