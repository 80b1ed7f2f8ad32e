/*
 * Shows the business profile screen and gives it a back action that pops the stack. If there is
 * nothing to pop, it goes to the top-level dashboard instead, using the shared last-navigation
 * timestamp.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.BusinessProfileScreen

internal class BusinessProfileRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The callback is remembered with navController as its key, so the screen gets the same
        // lambda on every recomposition. Only a new controller instance creates a new one.
        val onBack: () -> Unit = remember(navController) { { if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard") } }
        BusinessProfileScreen(onBack = onBack)
    }
}

@Composable
internal fun AnimatedContentScope.businessProfileScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    BusinessProfileRoute(navController, lastNavTime).Content(this, currentBackStackEntry)
