/*
 * Keeps the staff screen's state in a single StateFlow, and every action changes it through update
 * with copy. Construction starts collecting the staff list. Each list emission stores the list and
 * points a second collector at the signed-in user's attendance record for the current logical
 * shift date. An attendance action is first stored as pending, then confirmed with the user's
 * password: Firebase reauthentication must succeed before the record is written, counters are
 * bumped and a notification is sent. Deletion follows the same request-then-confirm pattern, and
 * outcomes appear as a one-shot snackbar message.
 */
package com.galvoro.shop.ui.staff

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.galvoro.shop.data.model.StaffMember
import com.galvoro.shop.data.repository.AttendanceRepository
import com.galvoro.shop.data.repository.StaffRepository
import com.galvoro.shop.ui.StaffUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.tasks.await

class StaffViewModel(
    private val staffRepo: StaffRepository = StaffRepository(),
    private val attendanceRepo: AttendanceRepository = AttendanceRepository()
) : ViewModel() {

    /**
     * Every change goes through update with copy, so coroutines running at the same time apply
     * their changes atomically instead of overwriting each other's fields.
     */
    private val _uiState = MutableStateFlow(StaffUiState())
    val uiState: StateFlow<StaffUiState> = _uiState.asStateFlow()

    private val auth = FirebaseAuth.getInstance()
    /**
     * Empty when nobody is signed in, and callers treat the empty string as "no user" and return
     * early.
     */
    val currentUid: String get() = auth.currentUser?.uid ?: ""

    /**
     * Together with currentObservedDate, tracks the one running attendance collector and the date
     * it watches, so a relaunch happens only when something changed.
     */
    private var attendanceListenerJob: Job? = null
    private var currentObservedDate: String? = null

    init {
        observeStaffList()
    }

    // ── Load & Observe ─────────────────────────────────────────────────────────

    private fun observeStaffList() {
        viewModelScope.launch {
            staffRepo.observeStaffList().collect { list ->
                _uiState.update { it.copy(staffList = list, isLoading = false) }
                // Runs after every list emission, because the user's shift times, and so the
                // logical date, may have changed, or the user's own entry may only now be present.
                restartAttendanceListener()
            }
        }
    }

    private fun restartAttendanceListener() {
        val uid = currentUid
        if (uid.isEmpty()) return
        // If the signed-in user is not in the list yet, no listener is started.
        val myStaff = _uiState.value.staffList.find { it.id == uid } ?: return
        val logicalDate = StaffUtils.getLogicalShiftDate(myStaff.shiftStart, myStaff.shiftEnd)
        // Keeps the existing collector when it already watches this date and is still active; a
        // new date or a finished job falls through and relaunches it.
        if (logicalDate == currentObservedDate && attendanceListenerJob?.isActive == true) return
        currentObservedDate = logicalDate
        // Cancelling before launching ensures only one collector writes myAttendance at a time.
        attendanceListenerJob?.cancel()
        attendanceListenerJob = viewModelScope.launch {
            attendanceRepo.observeAttendance(logicalDate, uid).collect { data ->
                _uiState.update { it.copy(myAttendance = data) }
            }
        }
    }

    fun loadMonthHistory() {
        if (currentUid.isEmpty()) return
        viewModelScope.launch {
            _uiState.update { it.copy(isHistoryLoading = true) }
            // Any failure falls back to an empty list, so the loading flag below is always
            // cleared.
            val history = runCatching { attendanceRepo.fetchMonthHistory(currentUid) }.getOrDefault(emptyList())
            _uiState.update { it.copy(isHistoryLoading = false, monthHistory = history) }
        }
    }

    // ── Attendance Actions ─────────────────────────────────────────────────────

    fun onAttendanceActionRequested(actionType: String) {
        // Clears any earlier password and error so the dialog opens fresh for this action.
        _uiState.update { it.copy(pendingAction = actionType, passwordInput = "", passwordError = null) }
    }

    fun onPasswordChanged(value: String) {
        _uiState.update { it.copy(passwordInput = value, passwordError = null) }
    }

    fun dismissPasswordDialog() {
        _uiState.update { it.copy(pendingAction = null, passwordInput = "", passwordError = null) }
    }

    fun confirmAttendanceAction(myStaff: StaffMember, notifyFn: suspend (title: String, msg: String) -> Unit) {
        val state = _uiState.value
        val password = state.passwordInput
        // With no pending action there is nothing to confirm, so it returns silently; a blank
        // password sets an error without any network call.
        val actionType = state.pendingAction ?: return
        if (password.isBlank()) {
            _uiState.update { it.copy(passwordError = "পাসওয়ার্ড খালি রাখা যাবে না।") }
            return
        }
        viewModelScope.launch {
            _uiState.update { it.copy(isActionLoading = true, passwordError = null) }
            try {
                val user = auth.currentUser ?: throw Exception("ব্যবহারকারী খুঁজে পাওয়া যায়নি।")
                val credential = EmailAuthProvider.getCredential(myStaff.email, password)
                // A wrong password or network failure throws here and lands in the catch, so the
                // pending action is cleared only after reauthentication succeeds.
                user.reauthenticate(credential).await()
                _uiState.update { it.copy(isActionLoading = false, pendingAction = null, passwordInput = "") }
                // processAttendanceAction catches its own exceptions, so failures there appear as
                // a snackbar rather than a password error.
                processAttendanceAction(actionType, myStaff, notifyFn)
            } catch (e: Exception) {
                // Matches the exception message case-insensitively; a message containing
                // "password" takes priority over "network", and anything else gets the generic
                // failure text.
                val errorMsg = when {
                    e.message?.contains("password", true) == true -> "পাসওয়ার্ড ভুল হয়েছে!"
                    e.message?.contains("network", true) == true -> "নেটওয়ার্ক সমস্যা। আবার চেষ্টা করুন।"
                    else -> "ভেরিফিকেশন ব্যর্থ হয়েছে।"
                }
                _uiState.update { it.copy(isActionLoading = false, passwordError = errorMsg) }
            }
        }
    }

    /**
     * Builds the field map for the chosen action, writes it to the record for the logical shift
     * date, then bumps the staff counters, notifies and shows success. If any of these steps
     * throws, the rest is skipped and an error snackbar is shown instead.
     */
    private suspend fun processAttendanceAction(
        actionType: String,
        myStaff: StaffMember,
        notifyFn: suspend (title: String, msg: String) -> Unit
    ) {
        try {
            val logicalDate = StaffUtils.getLogicalShiftDate(myStaff.shiftStart, myStaff.shiftEnd)
            // Times are stored as 12-hour strings such as 02:15 PM, and the English locale keeps
            // the AM/PM markers parseable below.
            val sdf12 = SimpleDateFormat("hh:mm a", Locale.ENGLISH)
            val currentTime = sdf12.format(Date())
            // This is the latest record delivered by the attendance collector, or null if none has
            // arrived.
            val myAttData = _uiState.value.myAttendance

            val updates = mutableMapOf<String, Any>()
            var actionTitle = ""; var actionMsg = ""; var lateMinutes = 0

            when (actionType) {
                "ENTRY" -> {
                    val (status, lateMin) = StaffUtils.calculateLateStatus(myStaff.shiftStart, myStaff.shiftEnd)
                    lateMinutes = lateMin
                    updates.apply { put("entryTime", currentTime); put("status", status); put("lateMinutes", lateMinutes); put("name", myStaff.name) }
                    actionTitle = "হাজিরা এন্ট্রি"; actionMsg = "${myStaff.name} এন্ট্রি দিয়েছেন ($status)"
                    attendanceRepo.logAttendanceAction(logicalDate, currentUid, updates)
                    // A throwing write skips this line, so the late total is incremented only
                    // after the record is saved.
                    if (lateMinutes > 0) staffRepo.incrementLateMinutes(currentUid, lateMinutes)
                }
                "BREAK_START" -> {
                    updates["breakStartTime"] = currentTime
                    actionTitle = "টিফিন শুরু"; actionMsg = "${myStaff.name} টিফিনে গেছেন"
                    attendanceRepo.logAttendanceAction(logicalDate, currentUid, updates)
                }
                "BREAK_END" -> {
                    // If no break start was recorded, the over-break check is skipped and only the
                    // end time is saved.
                    val breakStartTime = myAttData?.get("breakStartTime") as? String
                    var overBreakMinutes = 0
                    if (breakStartTime != null) {
                        // A parse failure is swallowed and leaves overBreakMinutes at 0, so the
                        // break end is still recorded.
                        runCatching {
                            val start = sdf12.parse(breakStartTime); val end = sdf12.parse(currentTime)
                            if (start != null && end != null) {
                                // Both strings parse onto the same default day, so only the clock
                                // difference counts. For example, 11:50 PM to 12:30 AM gives
                                // -1400, and adding 1440 yields 40 minutes.
                                var diff = ((end.time - start.time) / 60000).toInt()
                                // Break spanning midnight
                                if (diff < 0) diff += 1440
                                // Only minutes beyond 60 count as over-break, so a break of
                                // exactly 60 minutes is not flagged. For example, 01:10 PM to
                                // 02:25 PM gives 75 minutes, which records 15.
                                if (diff > 60) { overBreakMinutes = diff - 60; updates["isOverBreak"] = true; updates["overBreakMinutes"] = overBreakMinutes }
                            }
                        }
                    }
                    updates["breakEndTime"] = currentTime
                    actionTitle = "টিফিন শেষ"
                    actionMsg = if (overBreakMinutes > 0) "${myStaff.name} ফিরেছেন (ওভারব্রেক: $overBreakMinutes মিনিট ⚠️)"
                                else "${myStaff.name} টিফিন থেকে ফিরেছেন"
                    attendanceRepo.logAttendanceAction(logicalDate, currentUid, updates)
                    if (overBreakMinutes > 0) staffRepo.incrementOverBreakMinutes(currentUid, overBreakMinutes)
                }
                "EXIT" -> {
                    updates["exitTime"] = currentTime
                    actionTitle = "ডিউটি শেষ"; actionMsg = "${myStaff.name} ডিউটি শেষ করেছেন"
                    attendanceRepo.logAttendanceAction(logicalDate, currentUid, updates)
                }
            }
            notifyFn(actionTitle, actionMsg)
            showSnackbar("হাজিরা সফলভাবে কনফার্ম হয়েছে!")
        } catch (e: Exception) {
            showSnackbar("ত্রুটি: ${e.message ?: "অজানা সমস্যা"}")
        }
    }

    // ── Delete Staff ───────────────────────────────────────────────────────────

    fun onDeleteRequested(staff: StaffMember) { _uiState.update { it.copy(staffToDelete = staff) } }
    fun dismissDeleteDialog() { _uiState.update { it.copy(staffToDelete = null) } }

    fun confirmDelete() {
        // The target is cleared before the delete runs, so a repeated confirm finds nothing and
        // returns.
        val staff = _uiState.value.staffToDelete ?: return
        _uiState.update { it.copy(staffToDelete = null) }
        viewModelScope.launch {
            // Both success and failure are reported through the snackbar.
            runCatching { staffRepo.deleteStaff(staff.id) }
                .onSuccess { showSnackbar("${staff.name} সফলভাবে সরানো হয়েছে।") }
                .onFailure { showSnackbar("ডিলিট ব্যর্থ হয়েছে: ${it.message}") }
        }
    }

    // ── Snackbar: Single Event ─────────────────────────────────────────────────

    private fun showSnackbar(message: String) { _uiState.update { it.copy(snackbarMessage = message) } }
    /**
     * The UI calls this after displaying the message, so the same message is not shown again.
     */
    fun snackbarShown() { _uiState.update { it.copy(snackbarMessage = null) } }

    /**
     * Stops the attendance collector when the ViewModel is cleared.
     */
    override fun onCleared() { super.onCleared(); attendanceListenerJob?.cancel() }
}
