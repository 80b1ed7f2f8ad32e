/*
 * Shows the add-item screen as a navigation destination, giving it a back action that pops the
 * stack or, when nothing is left to pop, goes to the dashboard through navigateToTopLevel with the
 * shared timestamp state.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.AddItemScreen

class AddItemNavContent(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) {
    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Keyed on navController only, so recompositions reuse one lambda until the controller
        // changes.
        val onBack = remember(navController) {
            {
                if (!navController.popBackStack()) {
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            }
        }
        AddItemScreen(onNavigateBack = onBack)
    }
}

@Composable
internal fun AnimatedContentScope.addItemScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    AddItemNavContent(navController, lastNavTime)(this, currentBackStackEntry)
