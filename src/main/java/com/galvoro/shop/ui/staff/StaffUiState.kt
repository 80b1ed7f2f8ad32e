/*
 * Holds the staff screen's state as one immutable value; every field has a default, so
 * StaffUiState() alone is a valid starting state.
 */
package com.galvoro.shop.ui.staff

import com.galvoro.shop.data.model.StaffMember

/**
 * Both loading flags default to true, so a fresh state reads as loading until data is set.
 */
data class StaffUiState(
    val staffList: List<StaffMember> = emptyList(),
    val myAttendance: Map<String, Any>? = null,
    val monthHistory: List<Pair<String, Map<String, Any>>> = emptyList(),
    val isLoading: Boolean = true,
    val isHistoryLoading: Boolean = true,
    val isActionLoading: Boolean = false,
    val pendingAction: String? = null,

    val passwordInput: String = "",
    val passwordError: String? = null,

    val staffToDelete: StaffMember? = null,

    val snackbarMessage: String? = null
)
