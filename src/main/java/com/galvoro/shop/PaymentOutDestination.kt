package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.PaymentOutScreen

/** Payment-out for an optional party — can open the supplier list or the accounts screen. */
class PaymentOutDestination(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // partyId and partyName arrive as null when the route lacks them, leaving the party unset.
        // The supplier filter travels as a query argument inside the party route string.
        PaymentOutScreen(
            partyId = backStackEntry.arguments?.getString("partyId"),
            partyName = backStackEntry.arguments?.getString("partyName"),
            onBack = {
                if (!navController.popBackStack()) {
                    // Falls back to the dashboard only when popBackStack reports that nothing was
                    // popped.
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            },
            onFilter = { navController.navigate("party?filter=সরবরাহকারী") },
            onAccounts = { navController.navigate("accounts-manage") },
        )
    }
}

@Composable
internal fun AnimatedContentScope.paymentOutScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    PaymentOutDestination(navController, lastNavTime)(this, currentBackStackEntry)
