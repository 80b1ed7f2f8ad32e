/*
 * Shows the staff attendance report and gives it a back action. Because this route never uses the
 * shared last-navigation state, it takes only the nav controller.
 */
package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.StaffAttendanceReportScreen

internal class StaffAttendanceReportRoute(
    private val navController: NavHostController,
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If the pop fails, the fallback pushes "staff-management" with a plain navigate call
        // rather than a top-level switch.
        val onBack: () -> Unit = remember(navController) { { if (!navController.popBackStack()) navController.navigate("staff-management") } }
        StaffAttendanceReportScreen(onBack = onBack)
    }
}

@Composable
internal fun AnimatedContentScope.staffReportScreen(navController: NavHostController) =
    StaffAttendanceReportRoute(navController).Content(this, currentBackStackEntry)
