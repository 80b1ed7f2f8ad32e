/*
 * Renders the staff management screen from StaffViewModel state, with the branch chosen by
 * comparing ShopSession.role to the exact string "owner". Any other role gets the employee view
 * and has its month history loaded when the screen opens. The viewModel's uiState drives
 * everything else. A non-null snackbarMessage is shown and then acknowledged, pendingAction
 * together with the user's own staff entry opens the password dialog, and staffToDelete opens the
 * delete dialog. Helper composables receive the viewModel and the live state holder and build the
 * items and dialog buttons. A one-minute ticker makes the on-duty list be recalculated against the
 * clock.
 */
package com.galvoro.shop.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.ui.staff.StaffViewModel

// =====================================================================
// StaffManagementScreen
//
// Owner    → รายชื่อพนักงาน + ปุ่มดูรายงาน
// Employee → ดูประวัติของตัวเอง
// =====================================================================
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffManagementScreen(
    onNavigateBack:      () -> Unit,
    onNavigateToReport:  () -> Unit = {},
    onNavigateToAddStaff:            () -> Unit = {},
    onNavigateToEditStaff:           (String) -> Unit = {}
) {
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so every
    // recomposition, and every helper given this reference, works on the same state.
    val viewModel: StaffViewModel = viewModel()
    // The State holder is kept beside the delegated value so it can be passed to helper
    // composables, which read it themselves instead of receiving a snapshot taken here.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    val context = LocalContext.current

    // ── Snackbar สำหรับข้อความสถานะ ──────────────────────────────
    val snackbarHostState = remember { SnackbarHostState() }
    // The effect restarts whenever the message changes. showSnackbar suspends until the snackbar
    // is dismissed or times out, and only then is snackbarShown called. If a new message arrives
    // first, the old effect is cancelled and snackbarShown is not called for the old message.
    LaunchedEffect(uiState.snackbarMessage) {
        uiState.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.snackbarShown()
        }
    }

    // ── โหลดประวัติ clock-in เมื่อ Screen แสดงผล และเมื่อ uid พร้อมใช้งาน ──
    // ใช้ viewModel.currentUid เป็น key เพื่อให้ Effect รันใหม่เมื่อ uid เปลี่ยน
    val currentUid = viewModel.currentUid
    // The role check sits inside the effect. An owner therefore never triggers loadMonthHistory
    // from here, even though the effect still re-keys on currentUid. currentUid is read during
    // composition, so a change is only seen on a recomposition.
    LaunchedEffect(currentUid) {
        if (ShopSession.role != "owner") viewModel.loadMonthHistory()
    }

    // The Scaffold supplies the padding that the list below applies, so content stays clear of the
    // top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("จัดการพนักงาน", fontWeight = FontWeight.Bold) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
                actions = {
                    // เฉพาะ Owner เห็นปุ่มดูรายงาน
                    if (ShopSession.role == "owner") {
                        // The report action is composed only for the owner role. Other roles get
                        // no action slot content at all.
                        TextButton(onClick = onNavigateToReport) {
                            Text("ดูรายงาน", fontWeight = FontWeight.SemiBold,
                                color = MaterialTheme.colorScheme.primary)
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
        floatingActionButton = {
            if (ShopSession.role == "owner") {
                // The add-staff button exists only for the owner. It hands navigation straight to
                // the caller with no view-model step.
                FloatingActionButton(
                    onClick        = onNavigateToAddStaff,
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor   = MaterialTheme.colorScheme.onPrimary
                ) { Icon(Icons.Default.PersonAdd, "เพิ่มพนักงาน") }
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->

        // ── ประเมิน state สำหรับ Header ──────────────────────────
        // hasPosTerminal อ่านจาก SharedPreferences
        val hasPosTerminal = context.getSharedPreferences("pos_prefs", Context.MODE_PRIVATE)
            .getBoolean("is_official_pos_terminal", false)
        // 1. หา profile ของ "ตัวเอง" (uid)
        val isOwner   = ShopSession.role == "owner"
        // This is recomputed only when the staffList instance changes. It stays null while
        // currentUid has no matching id in the list, for example while the list is still empty
        // during loading.
        val myProfile = remember(uiState.staffList) {
            uiState.staffList.firstOrNull { it.id == currentUid }
        }

        // 2. กรองพนักงานที่ "อยู่ในกะ"
        // ใช้ periodicTick เพื่อคำนวณใหม่ทุก 1 นาที
        var periodicTick by remember { mutableIntStateOf(0) }
        // Keying on Unit starts this loop once for as long as the screen is composed. Compose
        // cancels it when the screen leaves, which ends the otherwise endless loop.
        LaunchedEffect(Unit) {
            while (true) {
                // delay suspends without blocking the main thread. Each wake-up bumps the tick,
                // which re-keys the on-duty filter below.
                kotlinx.coroutines.delay(60_000L)
                periodicTick++
            }
        }
        // Because periodicTick is a key, a shift boundary is picked up within about a minute even
        // when staffList itself has not changed. For a shift starting at 09:00, the staff member
        // appears by roughly 09:01 at the latest.
        val dutyStaffList = remember(uiState.staffList, periodicTick) {
            uiState.staffList.filter { staff ->
                StaffUtils.isCurrentDuty(staff.shiftStart, staff.shiftEnd)
            }
        }

        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
        ) {
            // The staff member's own profile, track-bot, attendance and history; for the owner the
            // live on-duty list. hasPosTerminal is false when the key has never been written.
            item {
                // The helper returns a function that is invoked at once with this item's
                // LazyItemScope, so its content renders inside the list item.
                StaffManagementItemContent(isOwner, myProfile, hasPosTerminal, viewModel, uiStateHolder, dutyStaffList)(this)
            }

            // The account list section is built only for the owner. Employees see just the first
            // item.
            if (isOwner) {
                item {
                    Text("บัญชีพนักงาน", fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, color = AdaptiveText())
                    Spacer(Modifier.height(10.dp))
                }
                // Loading is checked before emptiness, so an empty list during loading shows the
                // spinner, not the no-staff message.
                if (uiState.isLoading) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(32.dp),
                            contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                } else if (uiState.staffList.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(32.dp),
                            contentAlignment = Alignment.Center) {
                            Text("ยังไม่มีบันทึกพนักงาน", color = AdaptiveSubText(),
                                fontSize = 14.sp)
                        }
                    }
                } else {
                    // Items are addressed by index, and each call receives the whole list plus the
                    // index, so the helper picks its own entry.
                    items(uiState.staffList.size) { i ->
                        StaffItemContent(uiState.staffList, viewModel, onNavigateToEditStaff)(this, i)
                    }
                }
            }
        }

        // ── Password Dialog ───────────────────────────────────────
        // The dialog needs both a pending action and the current user's own entry in staffList. If
        // the uid is not found there, setting a pending action shows nothing.
        if (uiState.pendingAction != null && myProfile != null) {
            // Outside taps and the back press are ignored while an action is in progress, so the
            // dialog cannot close halfway through. Both buttons stay disabled while loading.
            AlertDialog(
                onDismissRequest = { if (!uiState.isActionLoading) viewModel.dismissPasswordDialog() },
                confirmButton = { AttendanceConfirmButton(viewModel, myProfile, context, uiStateHolder)() },
                dismissButton = { DismissPasswordButton(viewModel, uiStateHolder)() },
                title = {
                    Text("ยืนยันการดำเนินการ", fontWeight = FontWeight.Bold)
                },
                text = {
                    Column {
                        // Only the three listed action values get a prompt line. Any other value
                        // still shows the password field and both buttons, just without the
                        // prompt.
                        when (uiState.pendingAction) {
                            "ADD_PIN" -> Text("ระบุรหัสผ่านพนักงานเพื่อผูก PIN อุปกรณ์นี้กับบัญชีนี้:", fontSize = 13.sp)
                            "EDIT_PIN" -> Text("ตั้ง PIN ใหม่สำหรับอุปกรณ์นี้:", fontSize = 13.sp)
                            "REMOVE_PIN" -> Text("ยืนยัน PIN ของอุปกรณ์นี้เพื่อลบออก:", fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(12.dp))
                        // The field reads and writes its text through the viewModel and the shared
                        // state holder, not through local state in this dialog.
                        PasswordFieldContent(viewModel, uiStateHolder)()

                        // ── คำเตือน (เฉพาะ REMOVE_PIN) ────────
                        if (uiState.pendingAction == "REMOVE_PIN") {
                            Spacer(Modifier.height(12.dp))
                            // The orange fill at 12% alpha gives a light tinted backdrop, and the
                            // full-strength orange text sits on it.
                            Surface(
                                color = Color(0xFFFF9800).copy(alpha = 0.12f),
                                shape = RoundedCornerShape(8.dp),
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(
                                    "⚠️ การลบ PIN อาจส่งผลต่อการ Clock-in ของพนักงานคนอื่น " +
                                            "ที่ใช้อุปกรณ์นี้เป็นเครื่องสำหรับเช็คอิน กรุณาตรวจสอบก่อนดำเนินการ",
                                    fontSize = 11.sp,
                                    color    = Color(0xFFFF9800),
                                    modifier = Modifier.padding(8.dp),
                                    lineHeight = 16.sp
                                )
                            }
                        }
                    }
                }
            )
        }

        // ── Delete Confirm Dialog ─────────────────────────────────
        if (uiState.staffToDelete != null) {
            // This dialog depends only on staffToDelete, not on the pending action or myProfile.
            AlertDialog(
                onDismissRequest = { viewModel.dismissDeleteDialog() },
                confirmButton    = { DeleteButtonContent(viewModel)() },
                dismissButton    = { DismissButtonContent(viewModel)() },
                title            = { Text("ลบพนักงาน", fontWeight = FontWeight.Bold) },
                text             = {
                    Text("ข้อมูลของ \"${uiState.staffToDelete?.name}\" จะถูกลบออกจาก Firestore " +
                            "ถาวร และบัญชีนี้จะถูกลบจาก Firebase Authentication ทันที")
                }
            )
        }
    }
}

/**
 * Taking onSurface from the current colour scheme lets the heading colour follow a light or dark
 * theme.
 */
@Composable
private fun AdaptiveText(): Color = MaterialTheme.colorScheme.onSurface

/**
 * onSurfaceVariant gives the lower-emphasis tone used for the empty-list message.
 */
@Composable
private fun AdaptiveSubText(): Color = MaterialTheme.colorScheme.onSurfaceVariant
