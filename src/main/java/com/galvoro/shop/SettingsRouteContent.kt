/*
 * Adapts SettingsScreen to navigation by wiring its single back callback.
 */
package com.galvoro.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.SettingsScreen

/**
 * Settings route content.
 */
@Composable
internal fun SettingsRouteContent(
    navController: NavHostController,
    lastNavAt: MutableLongState,
) {
    // Back goes to the dashboard through navigateToTopLevel only when popBackStack returns false.
    SettingsScreen(
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
    )
}

/**
 * Lower-case alias forwarding both arguments to SettingsRouteContent.
 */
@Composable
internal fun settingsScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    SettingsRouteContent(navController, lastNavTime)
