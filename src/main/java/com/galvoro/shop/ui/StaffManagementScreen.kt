package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.KeyboardType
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
    // viewModel() returns the instance held by the nearest ViewModelStoreOwner, so state survives
    // recomposition.
    val viewModel: StaffViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // ── Snackbar สำหรับข้อความสถานะ ──────────────────────────────
    val snackbarHostState = remember { SnackbarHostState() }
    // After the snackbar is dismissed the message is cleared. The key then goes back to null, so
    // the same text can trigger this effect again later.
    LaunchedEffect(uiState.snackbarMessage) {
        uiState.snackbarMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.snackbarShown()
        }
    }

    // ── โหลดประวัติ clock-in เมื่อ Screen แสดงผล และเมื่อ uid พร้อมใช้งาน ──
    // ใช้ viewModel.currentUid เป็น key เพื่อให้ Effect รันใหม่เมื่อ uid เปลี่ยน
    val currentUid = viewModel.currentUid
    // Reruns whenever currentUid changes, for example when the uid becomes available after first
    // composition. Owners never load the monthly history here.
    LaunchedEffect(currentUid) {
        if (ShopSession.role != "owner") viewModel.loadMonthHistory()
    }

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
                        // The report button and the add-staff button are shown only when
                        // ShopSession.role is "owner".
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
        val hasPosTerminal = context.getSharedPreferences("pos_prefs", 0)
            .getBoolean("is_official_pos_terminal", false)
        // 1. หา profile ของ "ตัวเอง" (uid)
        val isOwner   = ShopSession.role == "owner"
        val myUid     = viewModel.currentUid
        // Null when the current uid is not in staffList, including while the list is still empty.
        val myProfile = remember(uiState.staffList) {
            uiState.staffList.firstOrNull { it.id == myUid }
        }

        // 2. กรองพนักงานที่ "อยู่ในกะ"
        // ใช้ periodicTick เพื่อคำนวณใหม่ทุก 1 นาที
        var periodicTick by remember { mutableIntStateOf(0) }
        // Keyed on Unit, this loop runs once while the screen is shown and is cancelled when it
        // leaves composition. Each tick forces dutyStaffList to be recomputed even when staffList
        // has not changed.
        LaunchedEffect(Unit) {
            while (true) {
                kotlinx.coroutines.delay(60_000L)
                periodicTick++
            }
        }
        // Keyed on periodicTick as well, so a shift that starts or ends is picked up within about
        // a minute. Otherwise it would wait for the next staffList change.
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
            // This item is always present; for non-owners it has no content.
            item {
                // ── PER-DEVICE BOARD — Owner เท่านั้น ────────────────
                if (isOwner) {
                    // isOfficialPosTerminal comes from the private "pos_prefs" file. It is false
                    // when the key has never been written, and it is read again on every
                    // recomposition.
                    StaffOwnerHeaderCard(
                        isOfficialPosTerminal = hasPosTerminal,
                        onAddPin       = { viewModel.setPendingAction("ADD_PIN") },
                        onEditPin      = { viewModel.setPendingAction("EDIT_PIN") },
                        onRemovePin    = { viewModel.setPendingAction("REMOVE_PIN") },
                        onAddNetwork   = { viewModel.setPendingAction("ADD_NETWORK") },
                        onEditNetwork  = { viewModel.setPendingAction("EDIT_NETWORK") },
                        currentSsid    = uiState.currentSsid
                    )
                    Spacer(Modifier.height(16.dp))

                    // ── รายชื่อพนักงานในกะ — ใต้ PER-DEVICE BOARD, อยู่บนรายชื่อพนักงาน ──
                    OwnerDutyList(dutyStaff = dutyStaffList)
                    Spacer(Modifier.height(16.dp))
                }
            }

            // Only the owner gets the staff account list. Other roles see nothing below the header
            // item.
            if (isOwner) {
                item {
                    Text("บัญชีพนักงาน", fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, color = AdaptiveText())
                    Spacer(Modifier.height(10.dp))
                }
                // Loading is checked before emptiness, so an empty list shows the spinner until
                // loading finishes.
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
                    items(uiState.staffList) { staff ->
                        StaffRow(staff, viewModel, onNavigateToEditStaff)
                    }
                }
            }
        }

        // ── Password Dialog ───────────────────────────────────────
        val pendingMember = myProfile   // alias ให้อ่านง่าย
        // The dialog needs both a pending action and the current user's own entry in staffList. If
        // the uid is not found there, setting a pending action shows nothing.
        if (uiState.pendingAction != null && pendingMember != null) {
            // Outside taps and the back press are ignored while an action is in progress, so the
            // dialog cannot close halfway through. The confirm button stays disabled while the
            // active input is blank or loading.
            AlertDialog(
                onDismissRequest = { if (!uiState.isActionLoading) viewModel.dismissPasswordDialog() },
                confirmButton = {
                    TextButton(
                        onClick = {
                            // Owner → ตรวจรหัสผ่านพนักงาน  |  Employee → ตรวจ PIN อุปกรณ์
                            if (ShopSession.role == "owner") {
                                // The owner's path sends the password input; every other role
                                // sends the admin PIN input.
                                viewModel.verifyAndPerformAction(pendingMember, enteredPassword = uiState.passwordInput, context = context)
                            } else {
                                viewModel.verifyAndPerformAction(pendingMember, enteredAdminPin = uiState.adminPinInput, context = context)
                            }
                        },
                        enabled = (if (ShopSession.role == "owner") uiState.passwordInput else uiState.adminPinInput).isNotBlank() && !uiState.isActionLoading
                    ) {
                        if (uiState.isActionLoading) {
                            CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.primary)
                            Spacer(Modifier.width(8.dp))
                        }
                        val btnLabel = when (uiState.pendingAction) {
                            "ADD_PIN"    -> "ยืนยัน"
                            "EDIT_PIN"   -> "ยืนยัน"
                            "REMOVE_PIN" -> "ยืนยัน"
                            else              -> "ยืนยัน"
                        }
                        // The colour is picked by prefix, not by the label. ADD_PIN, EDIT_PIN,
                        // ADD_NETWORK and EDIT_NETWORK are green; REMOVE_PIN and any other action
                        // are red.
                        Text(btnLabel, fontWeight = FontWeight.Bold,
                            color = if (uiState.pendingAction?.startsWith("ADD") == true ||
                                uiState.pendingAction?.startsWith("EDIT") == true
                            ) Color(0xFF10B981) else Color.Red)
                    }
                },
                dismissButton = {
                    TextButton({ viewModel.dismissPasswordDialog() },
                        enabled = !uiState.isActionLoading) { Text("ยกเลิก") }
                },
                title = {
                    Text("ยืนยันการดำเนินการ", fontWeight = FontWeight.Bold)
                },
                text = {
                    Column {
                        // The network actions have no branch, so they show no prompt line.
                        when (uiState.pendingAction) {
                            "ADD_PIN" -> Text("ระบุรหัสผ่านพนักงานเพื่อผูก PIN อุปกรณ์นี้กับบัญชีนี้:", fontSize = 13.sp)
                            "EDIT_PIN" -> Text("ตั้ง PIN ใหม่สำหรับอุปกรณ์นี้:", fontSize = 13.sp)
                            "REMOVE_PIN" -> Text("ยืนยัน PIN ของอุปกรณ์นี้เพื่อลบออก:", fontSize = 13.sp)
                        }
                        Spacer(Modifier.height(12.dp))
                        // PIN รับเฉพาะตัวเลขไม่เกิน 6 หลัก / Password รับได้ทุกตัวอักษร
                        val isPinAction = uiState.pendingAction == "ADD_PIN" || uiState.pendingAction == "EDIT_PIN" || uiState.pendingAction == "REMOVE_PIN"
                        val inputValue  = if (ShopSession.role == "owner") uiState.passwordInput else uiState.adminPinInput
                        OutlinedTextField(
                            value           = inputValue,
                            onValueChange   = {
                                if (isPinAction) {
                                    // PIN actions keep at most 6 digits. Any edit that adds a
                                    // non-digit or a seventh digit is dropped whole, so pasting
                                    // "12a4" leaves the field unchanged. The value always goes to
                                    // the admin PIN field, whatever the role.
                                    if (it.length <= 6 && it.all { ch -> ch.isDigit() })
                                        viewModel.onAdminPinChange(it)
                                } else {
                                    // For non-PIN actions the owner types into the password field
                                    // and everyone else into the admin PIN field, with no
                                    // filtering.
                                    if (ShopSession.role == "owner") viewModel.onPasswordChange(it)
                                    else                        viewModel.onAdminPinChange(it)
                                }
                            },
                            label           = {
                                Text(when {
                                    // The PIN check must stay first so that PIN actions show "PIN"
                                    // even for the owner.
                                    isPinAction     -> "PIN"
                                    ShopSession.role == "owner" -> "รหัสผ่านพนักงาน"
                                    else                  -> "PIN"
                                })
                            },
                            placeholder     = { if (isPinAction) Text("4–6 หลัก") },
                            isError         = uiState.passwordError.isNotEmpty(),
                            supportingText  = {
                                when {
                                    // For PIN actions the hint always takes this slot, so
                                    // passwordError is not shown as text there. isError still
                                    // marks the field.
                                    isPinAction       -> Text("ป้อนรหัสเดียวกับที่ใช้เปิดโหมดเจ้าของ")
                                    uiState.passwordError.isNotEmpty() -> Text(uiState.passwordError)
                                }
                            },
                            singleLine      = true,
                            keyboardOptions = when {
                                // Same order as the label: PIN actions use a numeric password
                                // keyboard for every role.
                                isPinAction               -> KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                                ShopSession.role == "owner" -> KeyboardOptions.Default
                                else                            -> KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
                            },
                            modifier        = Modifier.fillMaxWidth()
                        )

                        // ── คำเตือน (เฉพาะ REMOVE_PIN) ────────
                        if (uiState.pendingAction == "REMOVE_PIN") {
                            Spacer(Modifier.height(12.dp))
                            // The warning shows only for REMOVE_PIN.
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
            // The name falls back to staffId when staffToDeleteName is null.
            AlertDialog(
                onDismissRequest = { viewModel.dismissDeleteDialog() },
                confirmButton    = { TextButton({ viewModel.confirmDelete() }) { Text("ลบ", color = Color.Red) } },
                dismissButton    = { TextButton({ viewModel.dismissDeleteDialog() }) { Text("ยกเลิก") } },
                title            = { Text("ลบพนักงาน", fontWeight = FontWeight.Bold) },
                text             = {
                    Text("ข้อมูลของ \"${uiState.staffToDeleteName ?: uiState.staffToDelete?.staffId}\" จะถูกลบออกจาก Firestore " +
                            "ถาวร และบัญชีนี้จะถูกลบจาก Firebase Authentication ทันที")
                }
            )
        }
    }
}
