/*
 * Builds the receipt destination as a composable content lambda that passes the entry's "id"
 * argument to ReceiptScreen as the transaction id, with back navigation that pops or, if nothing
 * was popped, goes to the "dashboard" top level.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.ReceiptScreen

internal fun receiptRoute(
    navController: NavHostController,
    lastNavAt: MutableLongState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val receiptId = backStackEntry.arguments?.getString("id") ?: ""
    ReceiptScreen(
        transactionId = receiptId,
        onNavigateBack = {
            val popped = navController.popBackStack()
            if (!popped) {
                navigateToTopLevel(navController, lastNavAt, "dashboard")
            }
        },
    )
}

@Composable
internal fun AnimatedContentScope.receiptScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    receiptRoute(navController, lastNavTime)(this, currentBackStackEntry)
