/*
 * Emits two fixed tabs in a row that share one selected index. Tapping a tab stores its own index,
 * 0 or 1. That value controls which tab is marked selected and which label is bold.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class PartyAddScreenTabs(
    private val selectedTabIndex: MutableIntState,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The opening-balance tab owns index 0. Its label is Bold while it is selected and Medium
        // otherwise.
        Tab(
            selected = selectedTabIndex.intValue == 0,
            onClick = { selectedTabIndex.intValue = 0 },
            text = {
                Text("ওপেনিং ব্যালেন্স", fontSize = 15.sp, fontWeight = if (selectedTabIndex.intValue == 0) FontWeight.Bold else FontWeight.Medium)
            }
        )
        // The address/other tab owns index 1. Its place must stay second because an indicator uses
        // the index as a position in the tab list.
        Tab(
            selected = selectedTabIndex.intValue == 1,
            onClick = { selectedTabIndex.intValue = 1 },
            text = {
                Text("ঠিকানা / অন্যান্য", fontSize = 15.sp, fontWeight = if (selectedTabIndex.intValue == 1) FontWeight.Bold else FontWeight.Medium)
            }
        )
    }
}
