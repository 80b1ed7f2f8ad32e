/*
 * Shows the party detail route by reading the id and type arguments and passing them, with
 * navigation callbacks, to PartyDetailScreen. Back falls back to the dashboard through
 * navigateToTopLevel when nothing can be popped, and payment routes carry URI-encoded query
 * values.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.PartyDetailScreen
import android.net.Uri

/**
 * PartyDetailComposable — the party detail route content.
 */
internal class PartyDetailComposable(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    /**
     * Operator invoke lets an instance be called like a composable function.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            val id = backStackEntry.arguments?.getString("id") ?: ""
            // Type defaults to "customer", which also makes the payment callback pick payment-in.
            val type = backStackEntry.arguments?.getString("type") ?: "customer"
            PartyDetailScreen(
                partyId = id,
                partyType = type,
                onNavigateBack = {
                    if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
                },
                onNavigateToPayment = { pid, pname ->
                    if (type == "customer") {
                        // Encoding keeps a name such as "A&B" from splitting into an extra query
                        // parameter.
                        navController.navigate("shortcut/payment-in?partyId=${Uri.encode(pid)}&partyName=${Uri.encode(pname)}")
                    } else {
                        // Any type other than "customer" leads to payment-out.
                        navController.navigate("shortcut/payment-out?partyId=${Uri.encode(pid)}&partyName=${Uri.encode(pname)}")
                    }
                },
                onTransactionClick = { tid, isReceipt ->
                    if (isReceipt) navController.navigate("receipt/$tid")
                    else navController.navigate("sale/$tid")
                }
            )
    }
}

/**
 * Builds a new wrapper on each call and invokes it with this scope.
 */
@Composable
internal fun AnimatedContentScope.partyDetailScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    PartyDetailComposable(navController, lastNavTime)(this, currentBackStackEntry)
