/*
 * Clears the shared upload flag so Compose readers recompose.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableState

suspend fun finishGuarantorImageUpload(guarantorImageUploading: MutableState<Boolean>) {
  guarantorImageUploading.value = false
}
