/*
 * Supplies the content of the dashboard destination and turns each DashboardScreen action into
 * navigation on one navController. Sales book, party book, items, settings and staff management go
 * through navigateToTopLevel with the shared lastNavAt; the filtered sales and party books
 * navigate directly with top-level options; every other action pushes a destination above
 * dashboard. Sign-out clears the session through authRepository, which the screen also receives as
 * repo, and then replaces the dashboard with login.
 */
package com.galvoro.shop

import com.galvoro.shop.auth.AuthRepository
import androidx.navigation.NavHostController
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.Composable
import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import com.galvoro.shop.ui.DashboardScreen

/**
 * DashboardRoute — the "dashboard" route content.
 */
internal class DashboardRoute(
    private val authRepository: AuthRepository,
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
            // signOut runs before navigate, so the session is already ended when login opens.
            // Plain navigate calls leave dashboard underneath, so Back from reports, the
            // shortcuts, alerts, the summaries, account or the staff report returns here. The
            // filter value f is put into the query unencoded, and navigate throws when no
            // destination in the graph matches the resulting route, so transactions and party must
            // accept a filter query argument.
            DashboardScreen(
                repo = authRepository,
                onSignOut = {
                    authRepository.signOut()
                    navController.navigate("login") {
                        // Removing the dashboard and everything above it means Back from the login
                        // screen cannot return to a signed-out dashboard.
                        popUpTo("dashboard") { inclusive = true }
                    }
                },
                onNewSale = { navController.navigate("quick-entry") },
                onNewPurchase = { navController.navigate("quick-pos") },
                onOpenSale = { navController.navigate("sale") },
                onOpenSalesBook = { navigateToTopLevel(navController, lastNavAt, "transactions") },
                onOpenSalesBookFiltered = { f ->
                    navController.navigate("transactions?filter=$f") {
                        // The filtered routes navigate directly instead of through
                        // navigateToTopLevel, so lastNavAt is not updated here. Popping to the
                        // dashboard with saveState keeps the back stack shallow and saves the
                        // state of the screens it removes.
                        popUpTo("dashboard") { saveState = true }
                        // Reuses the destination if it is already on top rather than stacking a
                        // second copy.
                        launchSingleTop = true
                        // Brings back any state saved for this destination when it was last
                        // popped.
                        restoreState = true
                    }
                },
                onOpenPartyBook = { navigateToTopLevel(navController, lastNavAt, "party") },
                onOpenPartyBookFiltered = { f ->
                    navController.navigate("party?filter=$f") {
                        // Same top-level flags as the filtered sales-book route, and likewise
                        // leaves lastNavAt untouched.
                        popUpTo("dashboard") { saveState = true }
                        launchSingleTop = true
                        restoreState = true
                    }
                },
                onOpenItemBook = { navigateToTopLevel(navController, lastNavAt, "inventory") },
                onOpenSettings = { navigateToTopLevel(navController, lastNavAt, "more") },
                onOpenReports = { navController.navigate("reports") },
                onOpenAddCustomer = { navController.navigate("shortcut/party-add") },
                onOpenNewSale = { navController.navigate("shortcut/sales-invoice") },
                onOpenReceivePayment = { navController.navigate("shortcut/payment-in") },
                onOpenMakePayment = { navController.navigate("shortcut/payment-out") },
                onOpenNewPurchase = { navController.navigate("shortcut/purchase") },
                onOpenNewItem = { navController.navigate("shortcut/add-item") },
                onOpenNewExpense = { navController.navigate("shortcut/expense") },
                onOpenExpenses = { navController.navigate("expense-analysis") },
                onOpenSmartAlerts = { navController.navigate("alerts") },
                onOpenBusinessSummary = { navController.navigate("business-summary") },
                onOpenDaySummary = { navController.navigate("daily-summary") },
                onOpenProfile = { navController.navigate("account") },
                onOpenStaffManagement = { navigateToTopLevel(navController, lastNavAt, "staff-management") },
                onOpenStaffReport = { navController.navigate("staff-report") }
            )
    }
}

/**
 * Creates a DashboardRoute for each call from the repository, navController and lastNavTime, then
 * invokes it with this scope and currentBackStackEntry.
 */
@Composable
internal fun AnimatedContentScope.dashboardScreen(authRepository: AuthRepository, navController: NavHostController, lastNavTime: MutableLongState) =
    DashboardRoute(authRepository, navController, lastNavTime)(this, currentBackStackEntry)
