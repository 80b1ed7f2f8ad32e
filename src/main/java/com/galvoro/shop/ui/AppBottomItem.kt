/*
 * Describes one bottom-bar entry and its click action.
 */
package com.galvoro.shop.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class AppBottomItem(
    val label: String,
    val icon: ImageVector,
    val tab: AppBottomTab,
    val onClick: () -> Unit,
)
