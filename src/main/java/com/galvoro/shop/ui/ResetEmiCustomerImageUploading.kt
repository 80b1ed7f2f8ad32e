package com.galvoro.shop.ui

import androidx.compose.runtime.MutableState

/**
 * Only sets the uploading flag to false. If it is already false, nothing changes.
 */
suspend fun resetEmiCustomerImageUploading(
    emiCustomerImageUploading: MutableState<Boolean>
) {
    emiCustomerImageUploading.value = false
}
