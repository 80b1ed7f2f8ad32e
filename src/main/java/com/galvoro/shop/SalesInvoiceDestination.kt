/*
 * Wraps the sales invoice screen as a navigation destination with a single back callback, and
 * reads no arguments from the back stack entry.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.SalesInvoiceScreen

/** Sales invoice — back pops, or falls back to the dashboard when nothing is left to pop. */
class SalesInvoiceDestination(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        SalesInvoiceScreen(
            onBack = {
                if (!navController.popBackStack()) {
                    // Runs only when popBackStack returned false, passing the controller, the long
                    // state and the dashboard route to navigateToTopLevel.
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            },
        )
    }
}

/**
 * Builds the destination on each call and invokes it at once with this scope and
 * currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.salesInvoiceScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    SalesInvoiceDestination(navController, lastNavTime)(this, currentBackStackEntry)
