/*
 * Supplies the content of the staff profile editor: it reads the staffId argument of the current
 * entry and passes it, with a plain back action, to StaffProfileScreen.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.StaffProfileScreen

internal class StaffProfileEditRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // Null when the entry has no arguments or no "staffId" key; the screen then receives null
        // as is.
        val staffId = backStackEntry.arguments?.getString("staffId")
        // Unlike the other routes, back only pops, with no dashboard fallback; the Boolean that
        // popBackStack returns is dropped by this Unit lambda, and remember keeps one lambda per
        // navController.
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        StaffProfileScreen(staffId = staffId, onBack = onBack)
    }
}

/**
 * Takes no lastNavAt because back never reaches navigateToTopLevel; the route is created per call
 * and Content gets this scope and currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.staffProfileByIdScreen(navController: NavHostController) =
    StaffProfileEditRoute(navController).Content(this, currentBackStackEntry)
