package com.galvoro.shop.ui

import androidx.compose.runtime.MutableState

/**
 * Clears the flag unconditionally, so repeated calls still leave it false.
 */
suspend fun resetGuarantorImageUploading(emiGuarantorImageUploading: MutableState<Boolean>) = run {
    emiGuarantorImageUploading.value = false
}
