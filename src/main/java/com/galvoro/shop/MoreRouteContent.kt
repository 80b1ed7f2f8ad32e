/*
 * Binds the More menu screen to navigation, so each menu callback opens a route on the shared
 * NavHostController, and the dark-mode flag and setter pass straight through. The calculator item
 * instead launches an external app through the given Context. Logout calls authRepository.signOut,
 * then ShopSession.clear, then opens login with the back stack emptied; unlike the account route's
 * sign-out, it also clears ShopSession.
 */
package com.galvoro.shop

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavHostController
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.ui.MoreScreen

/**
 * More menu route content.
 */
@Composable
internal fun MoreRouteContent(
    navController: NavHostController,
    appContext: Context,
    darkModeEnabled: Boolean,
    onSetDarkModeEnabled: (Boolean) -> Unit,
    authRepository: AuthRepository,
    lastNavAt: MutableLongState,
) {
    // Dashboard, transactions, party and inventory go through navigateToTopLevel with lastNavAt,
    // while every other item calls navigate directly, pushing its route onto the current stack.
    MoreScreen(
        onOpenDashboard = { navigateToTopLevel(navController, lastNavAt, "dashboard") },
        onOpenTransactions = { navigateToTopLevel(navController, lastNavAt, "transactions") },
        onOpenParty = { navigateToTopLevel(navController, lastNavAt, "party") },
        onOpenInventory = { navigateToTopLevel(navController, lastNavAt, "inventory") },
        onOpenReports = { navController.navigate("reports") },
        onOpenSettings = { navController.navigate("settings") },
        onOpenAccount = { navController.navigate("account") },
        onOpenSubscription = { navController.navigate("subscription") },
        onOpenBusinessProfile = { navController.navigate("business-profile") },
        onOpenStaffManagement = { navController.navigate("staff-management") },
        onOpenAccountsManage = { navController.navigate("accounts-manage") },
        onOpenDataImport = { navController.navigate("data-import") },
        onOpenBillDesign = { navController.navigate("bill-design") },
        onOpenNotebook = { navController.navigate("notebook") },
        onOpenCalculator = {
            // Prefer any calculator app; fall back to the Google calculator package.
            try {
                // Builds an implicit intent for any app that declares the calculator category,
                // rather than naming a package.
                val intent = Intent()
                intent.action = Intent.ACTION_MAIN
                intent.addCategory(Intent.CATEGORY_APP_CALCULATOR)
                // appContext is not necessarily an Activity, and starting an activity from a
                // non-Activity Context needs FLAG_ACTIVITY_NEW_TASK; assigning flags replaces any
                // flags set earlier.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                // If no app matches, startActivity throws ActivityNotFoundException, and the catch
                // below moves on to the fixed-package fallback.
                appContext.startActivity(intent)
            } catch (_: Exception) {
                try {
                    // getLaunchIntentForPackage returns null when that package has no launchable
                    // activity, so nothing starts then, and any exception is swallowed, leaving
                    // the tap with no effect.
                    val intent = appContext.packageManager.getLaunchIntentForPackage("com.google.android.calculator")
                    if (intent != null) {
                        appContext.startActivity(intent)
                    }
                } catch (_: Exception) {}
            }
        },
        onOpenDesktopWeb = { navController.navigate("desktop-web") },
        onOpenSupport = { navController.navigate("support") },
        onOpenBackup = { navController.navigate("backup") },
        onOpenAbout = { navController.navigate("about") },
        onOpenCategoryManagement = { navController.navigate("category-management") },
        darkMode = darkModeEnabled,
        onDarkModeChange = onSetDarkModeEnabled,
        onLogout = {
            authRepository.signOut()
            ShopSession.clear()
            navController.navigate("login") { popUpTo(0) { inclusive = true } }
        },
    )
}

/**
 * Lower-case alias forwarding every argument, in the same order, to MoreRouteContent.
 */
@Composable
internal fun moreScreen(
    navController: NavHostController,
    context: Context,
    isDarkMode: Boolean,
    onSetDarkModeEnabled: (Boolean) -> Unit,
    authRepository: AuthRepository,
    lastNavTime: MutableLongState,
) = MoreRouteContent(navController, context, isDarkMode, onSetDarkModeEnabled, authRepository, lastNavTime)
