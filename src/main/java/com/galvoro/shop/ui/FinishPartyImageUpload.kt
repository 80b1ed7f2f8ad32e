/*
 * Clears the party image upload's in-progress flag, so anything reading it returns to the idle
 * state.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableState

/**
 * Called from the upload's finally block on Main, after success or error.
 */
internal suspend fun finishPartyImageUpload(imageUploading: MutableState<Boolean>) {
    imageUploading.value = false
}
