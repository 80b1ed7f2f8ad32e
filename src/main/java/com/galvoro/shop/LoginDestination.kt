/*
 * Wraps the login screen as a navigation destination that receives the auth repository and turns
 * its two callbacks into navigation: success opens the dashboard, and register pushes the register
 * route on top of login.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.ui.LoginScreen

/** Login — on success goes to the dashboard and drops login from the back stack. */
class LoginDestination(
    private val authRepository: AuthRepository,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        LoginScreen(
            authRepository = authRepository,
            onLoginSuccess = {
                navController.navigate("dashboard") {
                    // Removes login and everything above it before showing the dashboard, so back
                    // from the dashboard does not return to login.
                    popUpTo("login") { inclusive = true }
                }
            },
            onRegister = { navController.navigate("register") },
        )
    }
}

@Composable
internal fun AnimatedContentScope.loginScreen(authRepository: AuthRepository, navController: NavHostController) =
    LoginDestination(authRepository, navController)(this, currentBackStackEntry)
