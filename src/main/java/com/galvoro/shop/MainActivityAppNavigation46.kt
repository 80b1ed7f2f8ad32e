package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.DesktopWebScreen

private class MainActivityAppNavigation46(
    private val navController: androidx.navigation.NavHostController,
    private val lastNavAt: MutableLongState,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, composer: Composer, changed: Int) {
            // Back first tries popBackStack; only when it returns false, with no entry to pop,
            // does navigateToTopLevel send the user to dashboard.
            DesktopWebScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}
