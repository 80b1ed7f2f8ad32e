package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.AccountsManagementScreen

private class MainActivityAppNavigation42(
    private val navController: androidx.navigation.NavHostController,
    private val lastNavAt: MutableLongState,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry, composer: Composer, changed: Int) {
            // popBackStack returns false when nothing was popped, as when this screen opened as
            // the stack's only entry; back then leads to dashboard.
            AccountsManagementScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}
