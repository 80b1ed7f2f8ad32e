/*
 * Wraps the register screen as a navigation destination. Success opens the dashboard after
 * clearing the auth routes, and back pops, which returns to login when register was pushed from
 * it.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.ui.RegisterScreen

/** Register — back goes to login. */
class RegisterDestination(
    private val authRepository: AuthRepository,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        RegisterScreen(
            authRepository = authRepository,
            onRegisterSuccess = {
                navController.navigate("dashboard") {
                    // The builder keeps only the last popUpTo target, so the stack is popped up to
                    // and including login, which also removes register when it sits above login.
                    popUpTo("register") { inclusive = true }
                    popUpTo("login") { inclusive = true }
                }
            },
            onBack = { navController.popBackStack() }
        )
    }
}

@Composable
internal fun AnimatedContentScope.registerScreen(authRepository: AuthRepository, navController: NavHostController) =
    RegisterDestination(authRepository, navController)(this, currentBackStackEntry)
