package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.SupportScreen

private class MainActivityAppNavigation47(
    private val navController: androidx.navigation.NavHostController,
    private val lastNavAt: MutableLongState,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, composer: Composer, changed: Int) {
        // When popBackStack returns false because nothing could be popped, navigateToTopLevel
        // targets dashboard, passing lastNavAt along, so pressing back here never does nothing.
        SupportScreen(
            onBack = {
                if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
            },
        )
    }
}
