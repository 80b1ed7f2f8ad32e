/*
 * Shows a shop avatar. The stored photo string is Base64-decoded into a bitmap and drawn cropped
 * to a circle; when there is no usable photo, the first letter of the shop name is shown instead.
 * Decoding runs again each time the photo value changes, and its result sits in remembered state
 * that picks which branch renders.
 */
package com.galvoro.shop.ui

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.util.Locale

@Composable
fun ProfileAvatar(userPhoto: MutableState<String>, shopName: MutableState<String>) {
    Box(contentAlignment = Alignment.Center) {
        // Kept across recompositions; null means there is no drawable photo, which selects the
        // text fallback below.
        var profileBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
        // Keyed on the photo string, so a new photo cancels any running decode and starts a fresh
        // one.
        LaunchedEffect(userPhoto.value) {
            val photo = userPhoto.value
            // Decode the stored photo off the main thread; an unreadable photo falls back to the initial
            profileBitmap = if (photo.isBlank()) {
                null
            } else {
                withContext(Dispatchers.IO) {
                    // Malformed Base64 throws and undecodable bytes yield a null bitmap; both
                    // cases end as null here.
                    runCatching {
                        val bytes = Base64.decode(photo, Base64.DEFAULT)
                        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
                    }.getOrNull()
                }
            }
        }
        if (profileBitmap != null) {
            Image(
                bitmap = profileBitmap!!,
                contentDescription = "Profile Picture",
                modifier = Modifier.fillMaxSize().clip(CircleShape),
                contentScale = ContentScale.Crop
            )
        } else {
            // First letter of the shop name, or "T" when no name is set
            val initial = if (shopName.value.isNotBlank()) {
                // Locale.ROOT keeps the uppercasing independent of the device language; for
                // example "corner shop" gives "C".
                shopName.value.take(1).uppercase(Locale.ROOT)
            } else {
                "T"
            }
            Text(
                text = initial,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
