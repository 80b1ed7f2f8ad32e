/*
 * Draws the secondary underline under the selected tab. It reads the index from a MutableIntState
 * that other code writes.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
internal class PartyAddScreenTabIndicator(
    private val selectedTabIndex: MutableIntState,
) {
    /**
     * The tab row calls this operator with one position per tab, in tab order, and the selected
     * index picks one of them.
     */
    @Composable
    operator fun invoke(tabPositions: List<TabPosition>) {
        // This guard keeps the lookup in range. With two positions and an index of 2, nothing is
        // drawn instead of an exception being thrown.
        if (selectedTabIndex.intValue < tabPositions.size) {
            TabRowDefaults.SecondaryIndicator(
                modifier = Modifier.tabIndicatorOffset(tabPositions[selectedTabIndex.intValue]),
                color = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
