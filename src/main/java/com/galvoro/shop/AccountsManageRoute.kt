/*
 * Supplies the content of the accounts management destination, whose only navigation is back: a
 * pop of the stack, or dashboard through navigateToTopLevel when the stack has nothing to pop.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.AccountsManagementScreen
import androidx.navigation.NavHostController

/**
 * Private to this file, so only accountsManageScreen below creates it.
 */
private class AccountsManageRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // popBackStack returns false when nothing was popped, as when this screen opened as
            // the stack's only entry; back then leads to dashboard.
            AccountsManagementScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
    }
}

/**
 * Builds the route anew for each call and passes the receiver scope and currentBackStackEntry to
 * invoke; lastNavTime becomes the route's lastNavAt.
 */
@Composable
internal fun AnimatedContentScope.accountsManageScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    AccountsManageRoute(navController, lastNavTime)(this, currentBackStackEntry)
