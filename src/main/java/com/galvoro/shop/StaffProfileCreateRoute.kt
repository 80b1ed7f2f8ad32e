/*
 * Shows the staff profile screen for creating a staff member, with a back action that only pops
 * the stack.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.StaffProfileScreen

internal class StaffProfileCreateRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The Boolean from popBackStack is discarded because the lambda is typed to return Unit.
        // Nothing happens when there is no entry to pop, since this route has no fallback
        // destination.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        StaffProfileScreen(onBack = onBack)
    }
}

@Composable
internal fun AnimatedContentScope.staffProfileScreen(navController: NavHostController) =
    StaffProfileCreateRoute(navController).Content(this, currentBackStackEntry)
