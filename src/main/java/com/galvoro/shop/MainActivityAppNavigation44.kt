package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.BillDesignScreen

private class MainActivityAppNavigation44(
    private val navController: androidx.navigation.NavHostController,
    private val lastNavAt: MutableLongState,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, composer: Composer, changed: Int) {
            // Back pops when possible; a false result from popBackStack means no earlier
            // destination, so the screen hands off to dashboard instead.
            BillDesignScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}
