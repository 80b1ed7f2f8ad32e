/*
 * Adds call and WhatsApp buttons to a top bar row for the party whose data map is held in the
 * given state. Both buttons use the map's phone entry and appear only when it is non-blank, and
 * the message also includes the name entry.
 */
package com.galvoro.shop.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Chat
import androidx.compose.material.icons.outlined.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.net.URLEncoder

@Composable
internal fun RowScope.TopBarActions(
    context: Context,
    pDataState: MutableState<Map<String, Any?>?>
) {
    // A missing map or entry gives an empty string, which hides both buttons.
    val phone = pDataState.value?.get("phone")?.toString() ?: ""
    val name = pDataState.value?.get("name")?.toString() ?: ""
    
    if (phone.isNotBlank()) {
        val onCall = remember(phone, context) {
            {
                try {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call.
                    val intent = Intent(Intent.ACTION_DIAL).apply { data = Uri.parse("tel:$phone") }
                    context.startActivity(intent)
                } catch (_: Exception) { }
            }
        }
        IconButton(onClick = onCall) {
            Icon(Icons.Outlined.Phone, null)
        }
        val onWhatsApp = remember(name, phone, context) {
            {
                try {
                    val msg = "প্রিয় $name, দোকানের আপডেট দেখতে যোগাযোগ করুন।"
                    // The message is URL-encoded so that spaces and Bengali text survive in the
                    // query string, and the phone number is prefixed with 88.
                    val url = "https://api.whatsapp.com/send?phone=88$phone&text=${URLEncoder.encode(msg, "UTF-8")}"
                    val intent = Intent(Intent.ACTION_VIEW).apply { data = Uri.parse(url) }
                    context.startActivity(intent)
                } catch (_: Exception) { }
            }
        }
        IconButton(onClick = onWhatsApp) {
            Icon(Icons.Outlined.Chat, null)
        }
    }
}
