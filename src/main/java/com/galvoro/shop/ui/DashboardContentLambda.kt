/*
 * Bundles the dashboard's repository, callbacks and three integers into an object that Compose can
 * call as a composable lambda taking a Composer and a changed-flags integer. Each call forwards
 * every stored value unchanged to DashboardContent, then appends the composer and the changed
 * flags. The constructor order must therefore match DashboardContent's parameter order.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.Composer

import com.galvoro.shop.auth.AuthRepository

/**
 * Callbacks are typed as returning Any?, and two of them take an Any? argument, so whatever they
 * return is ignored here. totalOptions, firstIndex and secondIndex are only passed through.
 */
class DashboardContentLambda(
    private val repository: AuthRepository,
    private val onAnalyticsClick: () -> Any?,
    private val onNotificationsClick: () -> Any?,
    private val onAlertHubClick: () -> Any?,
    private val onScheduleClick: () -> Any?,
    private val onFilterChange: (Any?) -> Any?,
    private val onModeClick: () -> Any?,
    private val onReturnHandoverClick: (Any?) -> Any?,
    private val onProfileSettingsClick: () -> Any?,
    private val onAPISettingsClick: () -> Any?,
    private val onNumberingSettingsClick: () -> Any?,
    private val onPrinterSettingsClick: () -> Any?,
    private val onDeliverySettingsClick: () -> Any?,
    private val onStaffManagementClick: () -> Any?,
    private val onStaffHistoryClick: () -> Any?,
    private val onResetDataClick: () -> Any?,
    private val onOpenTrash: () -> Any?,
    private val onFullBackup: () -> Any?,
    private val onFullRestore: () -> Any?,
    private val onBackupMenuToggle: () -> Any?,
    private val onRestoreMenuToggle: () -> Any?,
    private val onNominateUser: () -> Any?,
    private val onFilterToggle: () -> Any?,
    private val onDupeCheckClick: () -> Any?,
    private val onHistoryClick: () -> Any?,
    private val totalOptions: Int,
    private val firstIndex: Int,
    private val secondIndex: Int,
) : Function2<Composer, Int, Any?> {
  /**
   * No state is kept between calls, so each recomposition runs DashboardContent again with the
   * same captured arguments and returns its result.
   */
  override operator fun invoke(composer: Composer, changed: Int): Any? =
      DashboardContent(repository, onAnalyticsClick, onNotificationsClick, onAlertHubClick,
      onScheduleClick, onFilterChange, onModeClick, onReturnHandoverClick, onProfileSettingsClick,
      onAPISettingsClick, onNumberingSettingsClick, onPrinterSettingsClick, onDeliverySettingsClick,
      onStaffManagementClick, onStaffHistoryClick, onResetDataClick, onOpenTrash, onFullBackup,
      onFullRestore, onBackupMenuToggle, onRestoreMenuToggle, onNominateUser, onFilterToggle,
      onDupeCheckClick, onHistoryClick, totalOptions, firstIndex, secondIndex,
      composer, changed)
}
