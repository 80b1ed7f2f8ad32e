package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.PaymentOutScreen
import kotlin.jvm.functions.Function4

/** Payment-out for an optional party — can open the supplier list or the accounts screen. */
class PaymentOutDestination(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        // partyId and partyName arrive as null when the route lacks them, leaving the party unset.
        // The supplier filter travels as a query argument inside the parties route string.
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
            onFilter = { navController.navigate("parties?filter=সরবরাহকারী") },
            onAccounts = { navController.navigate("accounts") },
        )
    }
}
