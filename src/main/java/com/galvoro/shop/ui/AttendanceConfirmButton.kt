package com.galvoro.shop.ui

import android.content.Context

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.galvoro.shop.data.model.StaffMember
import com.galvoro.shop.ui.staff.StaffUiState
import com.galvoro.shop.ui.staff.StaffViewModel
import com.galvoro.shop.utils.NotificationUtils

internal class AttendanceConfirmButton(private val viewModel: StaffViewModel, private val myStaffData: StaffMember, private val context: Context, private val uiState: State<StaffUiState>) {
    @Composable
    public operator fun invoke() {
        // The view model supplies the title and message, and this button adds the context and the
        // "attendance" type. It is disabled while an action is loading, which blocks a second
        // confirm from starting.
        Button(onClick = { viewModel.confirmAttendanceAction(myStaffData) { title, msg ->
    // Call your push notification engine
    NotificationUtils.sendPushNotification(context, title, msg, "attendance")
} }, enabled = !uiState.value.isActionLoading) {
            // The label uses the same loading flag as enabled, so text and state always change
            // together.
            Text(if (uiState.value.isActionLoading) "অপেক্ষা করুন..." else "কনফার্ম করুন")
        }
    }
}
