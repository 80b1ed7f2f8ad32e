/*
 * Connects the staff management screen to navigation. Content builds remembered callbacks for
 * going back, opening the attendance report, adding staff and editing staff, then passes them to
 * StaffManagementScreen under that screen's own parameter names. Back falls back to the top-level
 * dashboard when the stack cannot be popped.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.StaffManagementScreen

internal class StaffManagementRoute(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The dashboard fallback runs only when popBackStack reports that nothing was popped.
        val onBack: () -> Unit = remember(navController) { { if (!navController.popBackStack()) navigateToTopLevel(navController, lastNavAt, "dashboard") } }
        val onStaffReport: () -> Unit = remember(navController) { { navController.navigate("staff-report") } }
        // Adding and editing both use the staff-profile route. Add opens it with no id segment.
        val onAddStaff: () -> Unit = remember(navController) { { navController.navigate("staff-profile") } }
        // The staff id is added as a path segment, so an id of "42" navigates to
        // "staff-profile/42".
        val onStaffClick: (String) -> Unit = remember(navController) { { staffId -> navController.navigate("staff-profile/$staffId") } }
        StaffManagementScreen(
            onNavigateBack = onBack,
            onNavigateToReport = onStaffReport,
            onNavigateToAddStaff = onAddStaff,
            onNavigateToEditStaff = onStaffClick,
        )
    }
}

@Composable
internal fun AnimatedContentScope.staffManagementScreen(navController: NavHostController, lastNavTime: MutableLongState) =
    StaffManagementRoute(navController, lastNavTime).Content(this, currentBackStackEntry)
