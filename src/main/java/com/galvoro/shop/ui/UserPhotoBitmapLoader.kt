/*
 * Decodes the base64 photo string in userPhoto into a Compose bitmap on a background dispatcher
 * and stores it in imageBitmap, or clears imageBitmap when no photo is set.
 */
package com.galvoro.shop.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * User photo base64 decoding to [ImageBitmap].
 */
internal class UserPhotoBitmapLoader(
    private val userPhoto: MutableState<String>,
    private val imageBitmap: MutableState<ImageBitmap?>,
) {
    fun run(scope: CoroutineScope) {
        if (userPhoto.value.isNotEmpty()) {
            scope.launch(Dispatchers.Default) {
                try {
                    // Base64.decode throws on malformed input. The catch below then leaves
                    // imageBitmap holding its previous value.
                    val bytes = Base64.decode(userPhoto.value, Base64.DEFAULT)
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    // decodeByteArray returns null for bytes it cannot decode, which leaves the
                    // state null.
                    imageBitmap.value = bmp?.asImageBitmap()
                } catch (_: Exception) { }
            }
        } else {
            imageBitmap.value = null
        }
    }
}
