package com.galvoro.shop

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableLongState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.galvoro.shop.ui.SalesInvoiceScreen
import kotlin.jvm.functions.Function4

/** Sales invoice — back pops, or falls back to the dashboard when nothing is left to pop. */
class SalesInvoiceDestination(
    private val navController: NavHostController,
    private val lastNavAt: MutableLongState
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {

    override fun invoke(
        animatedContentScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
        composer: Composer,
        changed: Int
    ) {
        SalesInvoiceScreen(
            onBack = {
                if (!navController.popBackStack()) {
                    // popBackStack returns false when nothing could be popped, for example when
                    // this is the only entry. Back then lands on the dashboard instead of doing
                    // nothing.
                    navigateToTopLevel(navController, lastNavAt, "dashboard")
                }
            },
        )
    }
}
