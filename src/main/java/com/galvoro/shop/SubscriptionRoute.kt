/*
 * Shows the subscription screen with a back action remembered per nav controller. That action pops
 * the stack, or switches to the top-level dashboard using the shared last-navigation state.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.SubscriptionScreen

internal class SubscriptionRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBack: () -> Unit = remember(navController) {
            {
                // This condition is true only when popBackStack removed no entry, for example when
                // this screen is the only one on the stack.
                if (!navController.popBackStack()) {
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            }
        }
        SubscriptionScreen(onBack = onBack)
    }
}

@Composable
internal fun AnimatedContentScope.subscriptionScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    SubscriptionRoute(navController, lastNavTime).Content(this, currentBackStackEntry)
