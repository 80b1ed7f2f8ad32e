/*
 * Shows the alerts screen as a navigation destination and wires its four callbacks to routes: back
 * pops the stack or falls back to the dashboard, and the three click handlers push detail routes
 * built from the tapped id. The extension below builds an instance per call and invokes it.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.AlertsScreen

class AlertsNavContent(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        val onBack = remember(navController) {
            {
                // popBackStack returns false when nothing was popped, as when alerts is the only
                // entry; navigateToTopLevel then receives lastNavAt along with the route.
                if (!navController.popBackStack()) {
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            }
        }
        // The party route always ends in "customer"; an id of "42" yields
        // "party-detail/42/customer".
        val onPartyClick = remember(navController) {
            { id: String ->
                navController.navigate("party-detail/$id/customer")
            }
        }
        val onProductClick = remember(navController) {
            { id: String ->
                navController.navigate("product-detail/$id")
            }
        }
        val onReceiptClick = remember(navController) {
            { id: String ->
                navController.navigate("receipt/$id")
            }
        }
        AlertsScreen(
            onBack = onBack,
            onPartyClick = onPartyClick,
            onProductClick = onProductClick,
            onReceiptClick = onReceiptClick
        )
    }
}

@Composable
internal fun AnimatedContentScope.alertsScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    AlertsNavContent(navController, lastNavTime)(this, currentBackStackEntry)
