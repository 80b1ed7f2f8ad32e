/*
 * Builds the inventory route's content by creating navigation callbacks and handing them to
 * InventoryScreen. The four tab callbacks go through navigateToTopLevel with the shared lastNavAt
 * state, while the product and purchase callbacks navigate directly to route strings. Each
 * callback is remembered with navController as its key, so recompositions reuse the same lambda
 * until the controller changes. The backStackEntry parameter is not read here.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.InventoryScreen

@Composable
fun AnimatedContentScope.InventoryRouteContent(
    navController: NavHostController,
    lastNavAt: MutableLongState,
    backStackEntry: NavBackStackEntry
) {
    // The four tab callbacks differ only in the route name they pass to navigateToTopLevel, and
    // each passes the same lastNavAt.
    val onNavigateDashboard = remember(navController) { { navigateToTopLevel(navController, lastNavAt, "dashboard") } }
    val onNavigateTransactions = remember(navController) { { navigateToTopLevel(navController, lastNavAt, "transactions") } }
    val onNavigateParty = remember(navController) { { navigateToTopLevel(navController, lastNavAt, "party") } }
    val onNavigateMore = remember(navController) { { navigateToTopLevel(navController, lastNavAt, "more") } }
    // A null product means "add a new item"; otherwise open its detail page
    val onProductClick = remember(navController) { { product: Map<String, Any?>? ->
        if (product == null) {
            navController.navigate("shortcut/add-item")
        } else {
            // The id is turned into text with toString, so an id of 42 gives product-detail/42,
            // and a missing or null id gives an empty segment.
            val pid = product["id"]?.toString() ?: ""
            navController.navigate("product-detail/$pid")
        }
    } }
    // Product id and name are passed, encoded, as the query parameters productId and productName.
    val onPurchaseClick = remember(navController) { { pid: String, pname: String ->
        navController.navigate("shortcut/purchase?productId=${android.net.Uri.encode(pid)}&productName=${android.net.Uri.encode(pname)}")
    } }

    InventoryScreen(
        onNavigateDashboard = onNavigateDashboard,
        onNavigateTransactions = onNavigateTransactions,
        onNavigateParty = onNavigateParty,
        onNavigateMore = onNavigateMore,
        onProductClick = onProductClick,
        onPurchaseClick = onPurchaseClick
    )
}

/**
 * Fills backStackEntry from currentBackStackEntry, so callers pass only the controller and the
 * lastNavTime state.
 */
@Composable
internal fun AnimatedContentScope.inventoryScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    InventoryRouteContent(navController, lastNavTime, currentBackStackEntry)
