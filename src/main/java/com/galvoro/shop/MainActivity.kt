/*
 * Sets up the app's Compose UI with an in-memory light/dark theme and a navigation graph of the
 * shop's screens, and offers a debounced top-level navigation helper. On first composition, a
 * signed-in user's role, shop, name and access level are read from that user's Firestore document
 * into ShopSession. A spinner shows until that read finishes. Then the NavHost starts on the
 * dashboard or on login. Every route except login, register and the staff profile and report
 * routes gets the shared lastNavTime state, which navigateToTopLevel reads and updates to drop
 * taps that come within 350 ms of the last accepted one.
 */
package com.galvoro.shop

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galvoro.shop.auth.AuthRepository
import com.galvoro.shop.auth.ShopSession
import kotlinx.coroutines.tasks.await
import androidx.navigation.NavBackStackEntry
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.compose.runtime.mutableLongStateOf
import com.google.firebase.firestore.FirebaseFirestore
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.navigation.NavHostController
import androidx.compose.runtime.MutableLongState
import android.os.SystemClock

// A FragmentActivity, since the biometric prompt (utils/BiometricUtils.kt) needs one. Dark mode is
// held in memory only.
class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Toggling this state recomposes MaterialTheme with the other scheme and passes the
            // new flag to AppNavigation, whose lambda is the only writer.
            var darkMode by remember { mutableStateOf(false) }
            MaterialTheme(colorScheme = if (darkMode) darkColorScheme() else lightColorScheme()) {
                // The repository is remembered, so every route receives the same AuthRepository
                // instance across recompositions.
                AppNavigation(remember { AuthRepository() }, darkMode) { darkMode = it }
            }
        }
    }
}

// NavHost provides each destination's back-stack entry as the local view-model-store owner; the
// route functions hand it to their route files.
internal val currentBackStackEntry: NavBackStackEntry
    /**
     * The cast only succeeds inside a NavHost destination; reading this anywhere else throws
     * ClassCastException.
     */
    @Composable get() = LocalViewModelStoreOwner.current as NavBackStackEntry

@Composable
fun AppNavigation(
    authRepository: AuthRepository,
    isDarkMode: Boolean,
    onSetDarkModeEnabled: (Boolean) -> Unit
) {
    val navController = rememberNavController()
    val context = LocalContext.current

    // A signed-in user starts on the dashboard and everyone else starts on login. Kept for the
    // activity's life: a new start would reset the back stack when AppNavigation recomposes (dark mode).
    val startDestination = remember { authRepository.currentUser?.let { "dashboard" } ?: "login" }

    // 🔥 Debounce navigation lock
    val lastNavTime = remember { mutableLongStateOf(0L) }

    // 🔥 Firebase থেকে role ও shopId আনার লজিক
    val isSessionInitialized = remember { mutableStateOf(authRepository.currentUser == null) }

    // The Unit key runs this once when AppNavigation enters composition, not on the recompositions
    // that dark-mode changes cause.
    LaunchedEffect(Unit) {
        authRepository.currentUser?.let { user ->
            if (ShopSession.shopId == null) {
                try {
                    val db = FirebaseFirestore.getInstance()
                    // await suspends until the Firestore task ends and throws if it fails, which
                    // lands in the catch below.
                    val doc = db.collection("users").document(user.uid).get().await()
                    // Missing fields fall back to defaults. For example, a document with no
                    // userName and a user with no display name gives currentUserName "Owner".
                    ShopSession.role = doc.getString("role") ?: "owner"
                    ShopSession.shopId = doc.getString("shopId")
                    ShopSession.authUid = user.uid
                    ShopSession.currentUserName = doc.getString("userName") ?: user.displayName ?: "Owner"
                    ShopSession.accessLevel = doc.getString("accessLevel") ?: "Normal"
                } catch (e: Exception) {
                    // On failure the session fields keep whatever they held before, and the app
                    // still goes on past the spinner.
                    e.printStackTrace()
                }
            }
        }
        // Set outside the try, so a failed read still ends the wait.
        isSessionInitialized.value = true
    }

    // The early return keeps the NavHost out of composition until the flag flips, and the state
    // change then recomposes into the graph.
    if (!isSessionInitialized.value) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            androidx.compose.material3.CircularProgressIndicator(color = androidx.compose.material3.MaterialTheme.colorScheme.primary)
        }
        return
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") { loginScreen(authRepository, navController) }
        composable("register") { registerScreen(authRepository, navController) }
        composable("dashboard") { dashboardScreen(authRepository, navController, lastNavTime) }
        composable("reports") { reportsScreen(navController, lastNavTime) }
        composable("all-transactions-report") { allTransactionsReportScreen(navController, lastNavTime) }
        composable("inventory-report") { inventoryReportScreen(navController, lastNavTime) }
        composable("profit-loss-report") { profitLossReportScreen(navController, lastNavTime) }
        // With the BoolType default, navigating to "shortcut/party-add" with no query string
        // yields isEmi = false.
        composable(
            route = "shortcut/party-add?isEmi={isEmi}",
            arguments = listOf(navArgument("isEmi") { type = NavType.BoolType; defaultValue = false })
        ) { partyAddScreen(navController, lastNavTime) }
        composable("shortcut/sales-invoice") { salesInvoiceScreen(navController, lastNavTime) }
        // Both arguments are nullable, so this route can be opened with neither, either or both of
        // them.
        composable(
            route = "shortcut/payment-in?partyId={partyId}&partyName={partyName}",
            arguments = listOf(
                navArgument("partyId") { nullable = true },
                navArgument("partyName") { nullable = true }
            )
        ) { paymentInScreen(navController, lastNavTime) }
        composable(
            route = "shortcut/payment-out?partyId={partyId}&partyName={partyName}",
            arguments = listOf(
                navArgument("partyId") { nullable = true },
                navArgument("partyName") { nullable = true }
            )
        ) { paymentOutScreen(navController, lastNavTime) }
        composable(
            route = "shortcut/purchase?productId={productId}&productName={productName}",
            arguments = listOf(
                navArgument("productId") { nullable = true },
                navArgument("productName") { nullable = true }
            )
        ) { purchaseScreen(navController, lastNavTime) }
        // Declared ahead of the plain add-item route, which takes no productId.
        composable("shortcut/add-item?productId={productId}") { addItemWithProductScreen(navController, lastNavTime) }
        composable("shortcut/add-item") { addItemScreen(navController, lastNavTime) }
        composable("shortcut/expense") { shortcutExpenseScreen(navController, lastNavTime) }
        composable("expense-analysis") { expenseAnalysisScreen(navController, lastNavTime) }
        composable("alerts") { alertsScreen(navController, lastNavTime) }
        composable("business-summary") { businessSummaryScreen(navController, lastNavTime) }
        composable("daily-summary") { dailySummaryScreen(navController, lastNavTime) }
        composable("quick-entry") { quickEntryScreen(navController, lastNavTime) }
        composable("transactions?filter={filter}") { transactionsScreen(navController, lastNavTime) }
        composable("party?filter={filter}") { partyScreen(navController, lastNavTime) }
        composable("party-detail/{id}/{type}") { partyDetailScreen(navController, lastNavTime) }
        composable("inventory") { inventoryScreen(navController, lastNavTime) }
        composable("product-detail/{productId}") { productDetailScreen(navController, lastNavTime) }
        // Only this destination gets the Context and the dark-mode flag and setter.
        composable("more") { moreScreen(navController, context, isDarkMode, onSetDarkModeEnabled, authRepository, lastNavTime) }
        composable("settings") { settingsScreen(navController, lastNavTime) }
        composable("account") { accountScreen(authRepository, navController, lastNavTime) }
        composable("subscription") { subscriptionScreen(navController, lastNavTime) }
        composable("business-profile") { businessProfileScreen(navController, lastNavTime) }
        composable("staff-management") { staffManagementScreen(navController, lastNavTime) }
        // These three staff routes take no lastNavTime.
        composable("staff-profile") { staffProfileScreen(navController) }
        composable("staff-profile/{staffId}") { staffProfileByIdScreen(navController) }
        composable("staff-report") { staffReportScreen(navController) }
        composable("accounts-manage") { accountsManageScreen(navController, lastNavTime) }
        composable("data-import") { dataImportScreen(navController, lastNavTime) }
        composable("bill-design") { billDesignScreen(navController, lastNavTime) }
        composable("notebook") { notebookScreen(navController, lastNavTime) }
        composable("desktop-web") { desktopWebScreen(navController, lastNavTime) }
        composable("support") { supportScreen(navController, lastNavTime) }
        composable("backup") { backupScreen(navController, lastNavTime) }
        composable("about") { aboutScreen(navController, lastNavTime) }
        composable("category-management") { categoryManagementScreen(navController, lastNavTime) }

        // The sale flow routes receive the shared AuthRepository; receipt does not.
        composable("quick-pos") { quickPosScreen(authRepository, navController, lastNavTime) }
        composable("confirm-sale") { confirmSaleScreen(navController, authRepository, lastNavTime) }
        composable("sale") { saleScreen(authRepository, navController, lastNavTime) }
        composable("sale/{id}") { saleByIdScreen(authRepository, navController, lastNavTime) }
        composable("checkout/{id}") { checkoutScreen(authRepository, navController, lastNavTime) }
        composable("receipt/{id}") { receiptScreen(navController, lastNavTime) }
    }

}

// Debounced navigation helper - prevents rapid double clicks
internal fun navigateToTopLevel(
    navController: NavHostController,
    lastNavTime: MutableLongState,
    route: String
) {
    // elapsedRealtime counts from boot and does not change with the wall clock, so clock changes
    // cannot bypass the debounce.
    val now = SystemClock.elapsedRealtime()
    // Example: with the last accepted navigation at 10,000 ms, a call at 10,200 returns (200 <
    // 350), while one at 10,400 proceeds.
    if (now - lastNavTime.longValue < 350) return
    // destination.route is the registered pattern, such as "party?filter={filter}", so this equals
    // route only when route is passed in that exact form.
    val current = navController.currentBackStackEntry?.destination?.route
    if (current == route) return
    // Stamped only after both checks pass, so a rejected call does not extend the lock.
    lastNavTime.longValue = now
    if (route == "dashboard") {
        navController.navigate(route) {
            // Going to the dashboard pops everything down to and including the dashboard (the
            // start, or the first entry after sign-in), so it ends up as the only entry and back
            // leaves the app.
            popUpTo("dashboard") { inclusive = true }
            // Keeps a second dashboard copy from being stacked on top when it is already the top
            // entry.
            launchSingleTop = true
        }
    } else {
        navController.navigate(route) {
            // Other top-level routes pop back to the dashboard but save the popped
            // screens' state, and restoreState brings it back when that route is revisited.
            popUpTo("dashboard") { saveState = true }
            launchSingleTop = true
            restoreState = true
        }
    }
}
