/*
 * Builds the party-add destination as a composable content lambda that derives a type for
 * PartyAddScreen from the entry's "isEmi" argument and wires back navigation to pop or fall back
 * to the "dashboard" top level.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.PartyAddScreen

internal fun partyAddRoute(
    navController: NavHostController,
    lastNavAt: MutableLongState,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
    val type = (backStackEntry.arguments?.getBoolean("isEmi") ?: false).let {
        if (it) "EMI" else ""
    }
    PartyAddScreen(
        type = type,
        onBack = {
            val popped = navController.popBackStack()
            if (!popped) {
                navigateToTopLevel(navController, lastNavAt, "dashboard")
            }
        },
    )
}

@Composable
internal fun AnimatedContentScope.partyAddScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    partyAddRoute(navController, lastNavTime)(this, currentBackStackEntry)
