/*
 * Shrinks a picked image to a Base64 JPEG string for the user photo state, as a suspend block
 * taking a CoroutineScope. The image is decoded from selectedUri, scaled, compressed at quality 70
 * and encoded; any exception leaves userPhotoBase64 unchanged and shows a snackbar instead.
 */
package com.galvoro.shop.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.io.ByteArrayOutputStream

internal class AccountScreenPhotoEncoder(
    private val context: Context,
    private val selectedUri: Uri,
    private val snackbarHostState: SnackbarHostState,
    private val userPhotoBase64: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            // The stream is closed once decoded, whether or not decoding succeeds.
            val original = context.contentResolver.openInputStream(selectedUri).use { BitmapFactory.decodeStream(it) }
            // Both sides become 200 pixels, so a 400x300 image is stretched to 200x200 rather than
            // keeping its proportions.
            val scaled = Bitmap.createScaledBitmap(
                original,
                200,
                200,
                true
            )
            val baos = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            // Base64.DEFAULT inserts line breaks into the encoded string.
            userPhotoBase64.value = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        } catch (e: Exception) {
            // showSnackbar suspends until the message is dismissed or times out.
            snackbarHostState.showSnackbar("\u099b\u09ac\u09bf \u0986\u09aa\u09b2\u09cb\u09a1 \u09ac\u09cd\u09af\u09b0\u09cd\u09a5 \u09b9\u09df\u09c7\u099b\u09c7")
        }
    }
}
