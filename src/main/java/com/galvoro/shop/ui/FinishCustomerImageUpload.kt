/*
 * Clears the customer image uploading flag by setting it to false.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableState

internal suspend fun finishCustomerImageUpload(
    emiCustomerImageUploading: MutableState<Boolean>,
) {
    emiCustomerImageUploading.value = false
}
