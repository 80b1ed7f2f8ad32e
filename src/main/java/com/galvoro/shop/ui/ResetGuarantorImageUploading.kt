/*
 * Clears the guarantor image upload flag held in shared Compose state.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableState

internal fun resetGuarantorImageUploading(
    emiGuarantorImageUploading: MutableState<Boolean>
) {
    emiGuarantorImageUploading.value = false
}
