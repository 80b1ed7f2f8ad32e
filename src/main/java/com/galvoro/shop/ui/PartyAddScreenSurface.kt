/*
 * Wraps the party-add form in a Material Surface with rounded top corners and a drop shadow. It
 * passes every constructor value, unchanged, to PartyAddScreenContent. The form's mutable fields
 * arrive as MutableState objects, and the coroutine scope, context and snackbar host also come
 * from the caller. Because the same state objects are handed on, any write made inside the content
 * is seen by the caller.
 */
package com.galvoro.shop.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as months, discount, interest and downpayment are fixed when this object is
 * built. Changing them means building a new instance, while the MutableState fields can change
 * between recompositions. onSuccessCreated may be null.
 */
class PartyAddScreenSurface(
    private val isEmiMode: Boolean,
    private val months: Int,
    private val partyName: MutableState<String>,
    private val phoneNumber: MutableState<String>,
    private val address: MutableState<String>,
    private val imageUrl: MutableState<String>,
    private val localImageUri: MutableState<Uri?>,
    private val guarantorName: MutableState<String>,
    private val guarantorPhone: MutableState<String>,
    private val guarantorImageUrl: MutableState<String>,
    private val guarantorLocalImageUri: MutableState<Uri?>,
    private val submitting: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val partyType: MutableState<String>,
    private val openingBalance: MutableState<String>,
    private val balanceType: MutableState<String>,
    private val context: Context,
    private val selectedDate: MutableState<String>,
    private val onSuccessCreated: ((String, String, Double, Double, Double, String) -> Unit)?,
    private val discount: Double,
    private val interest: Double,
    private val downpayment: Double,
    private val emiMonthsInput: MutableState<String>,
    private val onNavigateBack: () -> Unit,
    private val showValidationError: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState
) {
    /**
     * Draws nothing except the Surface. All form layout and behaviour come from the content call
     * inside it.
     */
    @Composable
    operator fun invoke() {
        // Only the top two corners are rounded (24 dp), which suits a panel anchored to the bottom
        // of the screen. Tonal elevation is zero, so the surface colour is not tinted, and the 16
        // dp shadow gives the only sense of depth.
        Surface(
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 0.dp,
            shadowElevation = 16.dp
        ) {
            // Arguments are passed by name, one for one, with nothing defaulted or changed. A
            // parameter added to the constructor must also be added here, or it will never reach
            // the content.
            PartyAddScreenContent(
                isEmiMode = isEmiMode,
                months = months,
                partyName = partyName,
                phoneNumber = phoneNumber,
                address = address,
                imageUrl = imageUrl,
                localImageUri = localImageUri,
                guarantorName = guarantorName,
                guarantorPhone = guarantorPhone,
                guarantorImageUrl = guarantorImageUrl,
                guarantorLocalImageUri = guarantorLocalImageUri,
                submitting = submitting,
                scope = scope,
                partyType = partyType,
                openingBalance = openingBalance,
                balanceType = balanceType,
                context = context,
                selectedDate = selectedDate,
                onSuccessCreated = onSuccessCreated,
                discount = discount,
                interest = interest,
                downpayment = downpayment,
                emiMonthsInput = emiMonthsInput,
                onNavigateBack = onNavigateBack,
                showValidationError = showValidationError,
                snackbarHostState = snackbarHostState
            )
        }
    }
}
