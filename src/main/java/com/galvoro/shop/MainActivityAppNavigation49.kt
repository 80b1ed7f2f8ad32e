package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.AboutScreen

private class MainActivityAppNavigation49(
    private val navController: androidx.navigation.NavHostController,
    private val lastNavAt: MutableLongState,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, composer: Composer, changed: Int) {
            // Back pops this screen off the stack; if popBackStack returns false because it
            // cannot, navigateToTopLevel is asked for dashboard instead.
            AboutScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}
