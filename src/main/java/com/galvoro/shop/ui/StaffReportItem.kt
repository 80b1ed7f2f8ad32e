package com.galvoro.shop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** The expandable staff attendance card — taps toggle whether this staff's card is expanded. */
class StaffReportItem(
    private val items: List<StaffReportSummary>,
    private val isOwnerOrManager: Boolean,
    private val expandedStaffId: MutableState<String?>
) {
    // Content of the lazy list item at the given index.
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        val staff = items[index]
        // Only one id is stored, so at most one card is expanded at a time.
        val isExpanded = expandedStaffId.value == staff.staffId
        StaffReportCard(
            summary = staff,
            isExpanded = isExpanded,
            isOwnerOrManager = isOwnerOrManager,
            onToggle = remember(staff) {
                {
                    // Reads the state at tap time, not the captured isExpanded, so the remembered
                    // lambda stays correct. Tapping the open card closes it; tapping another opens
                    // that one.
                    expandedStaffId.value = if (expandedStaffId.value == staff.staffId) null else staff.staffId
                }
            }
        )
    }
}
