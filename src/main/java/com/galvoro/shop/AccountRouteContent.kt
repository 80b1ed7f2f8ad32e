/*
 * Adapts AccountScreen to navigation on the shared NavHostController. Back pops the stack, falling
 * back to the dashboard top-level route when popBackStack returns false. Sign-out calls
 * authRepository.signOut, then opens login with the back stack emptied.
 */
package com.galvoro.shop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.ui.AccountScreen

/**
 * Account route content.
 */
@Composable
internal fun AccountRouteContent(
    authRepository: AuthRepository,
    navController: NavHostController,
    lastNavAt: MutableLongState,
) {
    AccountScreen(
        authRepository = authRepository,
        onBack = {
            if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard")
        },
        onSignOut = {
            authRepository.signOut()
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        },
    )
}

/**
 * Lower-case alias forwarding all three arguments unchanged to AccountRouteContent.
 */
@Composable
internal fun accountScreen(authRepository: AuthRepository, navController: NavHostController, lastNavTime: MutableLongState) =
    AccountRouteContent(authRepository, navController, lastNavTime)
