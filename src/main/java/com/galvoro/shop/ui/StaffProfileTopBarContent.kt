package com.galvoro.shop.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

/**
 * TopAppBar is experimental in Material3, so this opt-in is needed for the call below to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffProfileTopBarContent(
    isEditMode: Boolean,
    onNavigateBack: () -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    staffId: String?,
    context: android.content.Context,
    saving: androidx.compose.runtime.MutableState<Boolean>,
    name: androidx.compose.runtime.MutableState<String>,
    snackbar: SnackbarHostState,
    email: androidx.compose.runtime.MutableState<String>,
    password: androidx.compose.runtime.MutableState<String>,
    selectedBitmap: androidx.compose.runtime.MutableState<android.graphics.Bitmap?>,
    existingPhotoBase64: androidx.compose.runtime.MutableState<String?>,
    phone: androidx.compose.runtime.MutableState<String>,
    nid: androidx.compose.runtime.MutableState<String>,
    bkashNumber: androidx.compose.runtime.MutableState<String>,
    salary: androidx.compose.runtime.MutableState<String>,
    role: androidx.compose.runtime.MutableState<String>,
    accessLevel: androidx.compose.runtime.MutableState<String>,
    weeklyOff: androidx.compose.runtime.MutableState<String>,
    shiftStart: androidx.compose.runtime.MutableState<String>,
    shiftEnd: androidx.compose.runtime.MutableState<String>,
    breakStart: androidx.compose.runtime.MutableState<String>,
    breakEnd: androidx.compose.runtime.MutableState<String>,
    fingerprintEnrolled: androidx.compose.runtime.MutableState<Boolean>,
    fingerprintCount: androidx.compose.runtime.MutableState<Int>
) {
    // Every field is passed as a MutableState, not a value, so the actions slot reads the entries
    // current when it runs and can write back to them. The caller owns these states and must keep
    // them across recompositions. The title and navigation icon depend only on isEditMode and
    // onNavigateBack.
    TopAppBar(
        title = { StaffProfileTopBarTitle(isEditMode = isEditMode) },
        navigationIcon = { StaffProfileTopBarNavIcon(onNavigateBack = onNavigateBack) },
        actions = {
            StaffProfileTopBarActions(
                scope = scope,
                isEditMode = isEditMode,
                staffId = staffId,
                context = context,
                onNavigateBack = onNavigateBack,
                saving = saving,
                name = name,
                snackbar = snackbar,
                email = email,
                password = password,
                selectedBitmap = selectedBitmap,
                existingPhotoBase64 = existingPhotoBase64,
                phone = phone,
                nid = nid,
                bkashNumber = bkashNumber,
                salary = salary,
                role = role,
                accessLevel = accessLevel,
                weeklyOff = weeklyOff,
                shiftStart = shiftStart,
                shiftEnd = shiftEnd,
                breakStart = breakStart,
                breakEnd = breakEnd,
                fingerprintEnrolled = fingerprintEnrolled,
                fingerprintCount = fingerprintCount
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.surface)
    )
}
