/*
 * Draws the bottom of the party form: it decides whether the entered fields are complete enough to
 * save, shows an error line after a failed attempt in EMI mode, and renders the submit button. The
 * caller owns all form state. This composable reads the MutableState holders and writes only
 * showValidationError, on a tap made while the form is incomplete. A tap on a complete form
 * launches a coroutine in the caller's scope, which builds PartyAddScreenSubmit from the holders
 * and invokes the function it returns. The submitting flag, which this code only reads, blocks
 * saving and replaces the button's contents with a spinner.
 */
package com.galvoro.shop.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Bottom section of the party form: validation hint and the save / continue button.
@Composable
internal fun PartyAddScreenContent(
    isEmiMode: Boolean,
    months: Int,
    partyName: MutableState<String>,
    phoneNumber: MutableState<String>,
    address: MutableState<String>,
    imageUrl: MutableState<String>,
    localImageUri: MutableState<Uri?>,
    guarantorName: MutableState<String>,
    guarantorPhone: MutableState<String>,
    guarantorImageUrl: MutableState<String>,
    guarantorLocalImageUri: MutableState<Uri?>,
    submitting: MutableState<Boolean>,
    scope: CoroutineScope,
    partyType: MutableState<String>,
    openingBalance: MutableState<String>,
    balanceType: MutableState<String>,
    context: Context,
    selectedDate: MutableState<String>,
    onSuccessCreated: ((String, String, Double, Double, Double, String) -> Unit)?,
    discount: Double,
    interest: Double,
    downpayment: Double,
    emiMonthsInput: MutableState<String>,
    onNavigateBack: () -> Unit,
    showValidationError: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState
) {
    // Recomputed on every recomposition from the current `.value` of each holder, so typing in any
    // field updates the result. isNotBlank treats a whitespace-only entry as empty.
    val isSaveEnabled = if (isEmiMode) {
        // In EMI mode a photo counts as present if it has an uploaded URL or a local Uri. For
        // example, a form with every text field filled and months = 6, but with a blank
        // guarantorImageUrl and a null guarantorLocalImageUri, gives false.
        partyName.value.isNotBlank() && phoneNumber.value.isNotBlank() && address.value.isNotBlank() &&
                (imageUrl.value.isNotBlank() || localImageUri.value != null) &&
                guarantorName.value.isNotBlank() && guarantorPhone.value.isNotBlank() &&
                (guarantorImageUrl.value.isNotBlank() || guarantorLocalImageUri.value != null) &&
                !submitting.value && months > 0
    } else {
        // Outside EMI mode only the name and phone are required. Address, both photos, the
        // guarantor fields and months do not affect the result.
        partyName.value.isNotBlank() && phoneNumber.value.isNotBlank() && !submitting.value
    }

    Column {
        // The message appears only in EMI mode. Outside EMI mode a failed tap still sets the flag,
        // but no text is shown. Nothing here resets the flag, so the line disappears once the form
        // becomes valid and comes back if a required field is cleared again.
        if (isEmiMode && showValidationError.value && !isSaveEnabled) {
            // The error text is in the theme's error colour and spans the full width above the
            // button.
            Text(
                text = "\u09ab\u09b0\u09cd\u09ae\u09c7\u09b0 \u09b8\u09ae\u09b8\u09cd\u09a4 \u09a4\u09a5\u09cd\u09af\u09be\u09a6\u09bf (\u099b\u09ac\u09bf, \u09a8\u09be\u09ae, \u0997\u09cd\u09af\u09be\u09b0\u09be\u09a8\u09cd\u099f\u09be\u09b0, \u09ae\u09be\u09b8) \u09aa\u09cd\u09b0\u09a6\u09be\u09a8 \u0995\u09b0\u09be \u09ac\u09be\u09a7\u09cd\u09af\u09a4\u09be\u09ae\u09c2\u09b2\u0995!",
                color = MaterialTheme.colorScheme.error,
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp)
            )
        }

        // enabled depends only on submitting, so an incomplete form can still be tapped. That tap
        // is how showValidationError gets set.
        Button(
            onClick = {
                if (!isSaveEnabled) {
                    // Setting this state triggers a recomposition, which reveals the error line in
                    // EMI mode.
                    showValidationError.value = true
                    // Leaves only the onClick lambda, so no coroutine is launched and nothing is
                    // submitted.
                    return@Button
                }
                scope.launch {
                    // The MutableState holders are passed rather than their values, so the submit
                    // reads the current field values when it runs. Validation uses `months`, while
                    // emiMonthsInput goes through unchecked.
                    PartyAddScreenSubmit(
                        context = context,
                        snackbarHostState = snackbarHostState,
                        onSuccessCreated = onSuccessCreated,
                        discount = discount,
                        interest = interest,
                        downpayment = downpayment,
                        onNavigateBack = onNavigateBack,
                        submitting = submitting,
                        partyType = partyType,
                        openingBalance = openingBalance,
                        balanceType = balanceType,
                        imageUrl = imageUrl,
                        localImageUri = localImageUri,
                        guarantorImageUrl = guarantorImageUrl,
                        guarantorLocalImageUri = guarantorLocalImageUri,
                        partyName = partyName,
                        phoneNumber = phoneNumber,
                        address = address,
                        guarantorName = guarantorName,
                        guarantorPhone = guarantorPhone,
                        selectedDate = selectedDate,
                        emiMonthsInput = emiMonthsInput
                    )()
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .height(56.dp),
            enabled = !submitting.value,
            shape = RoundedCornerShape(16.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            // While submitting is true the button is also disabled, so the spinner is shown in
            // place of the icon and label and the button cannot be tapped.
            if (submitting.value) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 3.dp)
            } else {
                // The icon has no content description, so screen readers rely on the label text
                // next to it.
                Icon(Icons.Default.Save, null, Modifier.size(20.dp), tint = Color.White)
                // Keeps an 8 dp gap between the save icon and the label.
                Spacer(Modifier.width(8.dp))
                // The label text depends on isEmiMode, so EMI mode and normal mode each show their
                // own label on the same button.
                Text(if (isEmiMode) "\u098f\u0997\u09bf\u09df\u09c7 \u09af\u09be\u09a8" else "\u09b8\u09c7\u09ad \u0995\u09b0\u09c1\u09a8", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
        }
    }
}
