/*
 * Builds the staff profile screen's Material 3 top app bar. The title and back icon depend only on
 * the edit flag and the back callback. The coroutine scope, context, staff id, snackbar state and
 * every form field holder are forwarded unchanged to the actions slot. The fields are passed as
 * MutableState holders rather than plain values, so anything the actions composable writes into
 * them is seen by the caller that owns those holders.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope
import android.content.Context
import androidx.compose.runtime.MutableState
import android.graphics.Bitmap

/**
 * The opt-in is needed because TopAppBar and TopAppBarDefaults are marked experimental in Material
 * 3; without it, the calls below fail to compile.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StaffProfileTopBarContent(
    isEditMode: Boolean,
    onNavigateBack: () -> Unit,
    scope: CoroutineScope,
    staffId: String?,
    context: Context,
    saving: MutableState<Boolean>,
    name: MutableState<String>,
    snackbar: SnackbarHostState,
    email: MutableState<String>,
    password: MutableState<String>,
    selectedBitmap: MutableState<Bitmap?>,
    existingPhotoBase64: MutableState<String?>,
    phone: MutableState<String>,
    nid: MutableState<String>,
    bkashNumber: MutableState<String>,
    salary: MutableState<String>,
    role: MutableState<String>,
    accessLevel: MutableState<String>,
    weeklyOff: MutableState<String>,
    shiftStart: MutableState<String>,
    shiftEnd: MutableState<String>,
    breakStart: MutableState<String>,
    breakEnd: MutableState<String>,
    fingerprintEnrolled: MutableState<Boolean>,
    fingerprintCount: MutableState<Int>
) {
    // The isEditMode flag feeds both the title and the actions, so the two always reflect the same
    // mode. The nullable staffId is forwarded to the actions as it stands.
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
