/*
 * Lays out four time pickers in two rows of two, shift times on top and break times below. Each
 * picker is bound to its own pair of caller-owned MutableState values: the chosen time string and
 * whether its menu is open. Every callback writes only to its own pair, so one menu's state never
 * changes another's. All four pickers offer the same times list.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Duty schedule section of the staff profile: shift and break start/end pickers. */
@Composable
fun ShiftTimesContent(
    times: List<String>,
    shiftStartState: MutableState<String>,
    shiftStartExpandedState: MutableState<Boolean>,
    shiftEndState: MutableState<String>,
    shiftEndExpandedState: MutableState<Boolean>,
    breakStartState: MutableState<String>,
    breakStartExpandedState: MutableState<Boolean>,
    breakEndState: MutableState<String>,
    breakEndExpandedState: MutableState<Boolean>
) {
    // Delegating with `by` makes each read go through state.value during composition, so a write
    // from a callback recomposes this section with the new value.
    var shiftStart by shiftStartState
    var shiftStartExpanded by shiftStartExpandedState
    var shiftEnd by shiftEndState
    var shiftEndExpanded by shiftEndExpandedState
    var breakStart by breakStartState
    var breakStartExpanded by breakStartExpandedState
    var breakEnd by breakEndState
    var breakEndExpanded by breakEndExpandedState

    // The 16dp padding applies to all four outer edges of the section.
    Column(
        modifier = Modifier
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader("ডিউটি শিডিউল", Icons.Default.AccessTime)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // onToggle always sets expanded to true rather than flipping it. Closing is left to
            // onDismiss or to onSelect, which stores the picked item and closes the menu in one
            // lambda.
            TimeDropdown(
                label = "শিফট শুরু",
                value = shiftStart,
                expanded = shiftStartExpanded,
                items = times,
                onToggle = { shiftStartExpanded = true },
                onDismiss = { shiftStartExpanded = false },
                onSelect = { shiftStart = it; shiftStartExpanded = false },
                modifier = Modifier.weight(1f)
            )
            TimeDropdown(
                label = "শিফট শেষ",
                value = shiftEnd,
                expanded = shiftEndExpanded,
                items = times,
                onToggle = { shiftEndExpanded = true },
                onDismiss = { shiftEndExpanded = false },
                onSelect = { shiftEnd = it; shiftEndExpanded = false },
                modifier = Modifier.weight(1f)
            )
        }

        // This adds 12dp between the two rows, separate from the column padding.
        Spacer(Modifier.height(12.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The break pickers repeat the shift pattern with their own state pairs.
            TimeDropdown(
                label = "টিফিন শুরু",
                value = breakStart,
                expanded = breakStartExpanded,
                items = times,
                onToggle = { breakStartExpanded = true },
                onDismiss = { breakStartExpanded = false },
                onSelect = { breakStart = it; breakStartExpanded = false },
                modifier = Modifier.weight(1f)
            )
            // Picking a break end closes only this menu and leaves the break start value and its
            // menu state untouched.
            TimeDropdown(
                label = "টিফিন শেষ",
                value = breakEnd,
                expanded = breakEndExpanded,
                items = times,
                onToggle = { breakEndExpanded = true },
                onDismiss = { breakEndExpanded = false },
                onSelect = { breakEnd = it; breakEndExpanded = false },
                modifier = Modifier.weight(1f)
            )
        }
    }
}
