/*
 * Renders one lazy-list item of the staff screen, picking one of two layouts from the role flag
 * and the signed-in staff record. A non-owner with a staff record sees a profile card, a
 * live-tracking card, an attendance section gated by shift and device, and a monthly history
 * panel. Everyone else sees a framed list built from the on-duty staff passed in. View-model data
 * is read through the uiState State, so the item recomposes when that state changes, and
 * attendance taps go back to the view model.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galvoro.shop.data.model.StaffMember
import com.galvoro.shop.ui.staff.StaffUiState
import com.galvoro.shop.ui.staff.StaffViewModel
import com.galvoro.shop.ui.staff.components.AttendanceActionPanel
import com.galvoro.shop.ui.staff.components.LiveTrackingRobotCard
import com.galvoro.shop.ui.staff.components.MyHistoryPanel
import com.galvoro.shop.ui.staff.components.ProfileHeaderCard

internal class StaffManagementItemContent(private val isOwnerRole: Boolean, private val myStaffData: StaffMember?, private val isOfficialDevice: Boolean, private val viewModel: StaffViewModel, private val uiState: State<StaffUiState>, private val currentDutyStaffs: List<StaffMember>) {
    @Composable
    public operator fun invoke(itemScope: LazyItemScope) {
        Spacer(Modifier.height(16.dp))
        
        // Both checks must hold: an owner, or a non-owner whose myStaffData is null, falls through
        // to the live duty list below.
        if (!isOwnerRole && myStaffData != null) {
            // ✅ স্টাফ লগইন করলে তার নিজস্ব ব্যক্তিগত মেনু (History, Shift, GPS Radar) দেখাবে
            Text(text = "👤 অ্যাকাউন্ট প্রোফাইল", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            ProfileHeaderCard(myStaffData)
            
            Spacer(Modifier.height(20.dp))
            Text(text = "🤖 লাইভ ট্র্যাকিং", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            LiveTrackingRobotCard(myStaffData, uiState.value.myAttendance)

            Spacer(Modifier.height(20.dp))
            
            // The attendance heading and panel appear only when shiftStart has non-whitespace
            // text; an empty or all-space shift skips them, but the history check below still
            // runs.
            if (!myStaffData.shiftStart.isBlank()) {
                Text(text = "⏱️ আজকের হাজিরা", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                // isOwnerRole is already false inside this branch, so isOfficialDevice alone
                // chooses between the warning card and the action panel.
                if (!isOfficialDevice && !isOwnerRole) {
                    // Attendance actions are only offered on an official device
                    Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.errorContainer) {
                        Text(text = "⚠️ এই ডিভাইস থেকে হাজিরা দেওয়া যাবে না", modifier = Modifier.padding(16.dp))
                    }
                    Spacer(Modifier.height(16.dp))
                } else {
                    // The panel reports the chosen action type, and this lambda forwards it
                    // unchanged to the view model.
                    AttendanceActionPanel(myStaffData, uiState.value.myAttendance, { type -> viewModel.onAttendanceActionRequested(type) })
                    Spacer(Modifier.height(16.dp))
                }
            }
            // History is shown only after loading finishes and the month list has at least one
            // entry; an empty month renders nothing, with no placeholder.
            if (!uiState.value.isHistoryLoading && !uiState.value.monthHistory.isEmpty()) {
                MyHistoryPanel(uiState.value.monthHistory, myStaffData)
                Spacer(Modifier.height(32.dp))
            }
        } else {
            // ✅ ওনার বা অ্যাডমিনের জন্য বর্তমানে ডিউটিরত স্টাফদের লাইভ তালিকা
            Text(text = "🟢 বর্তমান লাইভ স্ট্যাটাস", color = MaterialTheme.colorScheme.primary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // A CurrentDutyStaffContent is built from currentDutyStaffs and invoked at once as the
            // Surface's content.
            Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)), content = { CurrentDutyStaffContent(currentDutyStaffs)() })
            Spacer(Modifier.height(20.dp))
        }
    }
}
