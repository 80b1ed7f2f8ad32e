/*
 * Shows the product detail route by reading the productId argument from the back stack entry and
 * passing it, with back and purchase callbacks, to ProductDetailScreen. Back pops the stack, and
 * purchase opens the add-item shortcut with the id as a query parameter. Both callbacks are
 * remembered with navController as their key.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.ProductDetailScreen

@Composable
fun AnimatedContentScope.ProductDetailRouteContent(
    navController: NavHostController,
    lastNavAt: MutableLongState,
    backStackEntry: NavBackStackEntry
) {
    // A missing arguments bundle or a missing productId key gives an empty id.
    val productId = backStackEntry.arguments?.getString("productId") ?: ""
    // Fall back to the dashboard when there is nothing to pop
    val onBack = remember(navController) { { navController.popBackStack().let { if (!it) navigateToTopLevel(navController, lastNavAt, "dashboard") } } }
    val onPurchase = remember(navController) { { pid: String ->
        navController.navigate("shortcut/add-item?productId=$pid")
    } }

    ProductDetailScreen(
        productId = productId,
        onBack = onBack,
        onPurchase = onPurchase
    )
}

/**
 * Supplies currentBackStackEntry as the entry, so callers pass only the controller and the state.
 */
@Composable
internal fun AnimatedContentScope.productDetailScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    ProductDetailRouteContent(navController, lastNavTime, currentBackStackEntry)
