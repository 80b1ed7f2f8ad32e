/*
 * Saves a notification record to the shop's Firestore "notifications" collection, then posts the
 * same title and message as JSON to a push relay over HTTP. The single suspend method runs on the
 * IO dispatcher and waits for the Firestore write to finish before it opens the connection. The
 * relay address is read from shared preferences on every call. Any exception from either step is
 * logged rather than rethrown, so a failed history write also skips the push.
 */
package com.galvoro.shop.utils

import android.content.Context
import android.util.Log
import com.google.firebase.firestore.FieldValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object NotificationUtils {
    suspend fun sendPushNotification(context: Context, title: String, message: String, systemType: String = "system_alert") {
        withContext(Dispatchers.IO) {
            try {
                // 1. Save to Firestore history
                val docRef = FirebaseUtils.getShopCollection("notifications").document()
                // "createdAt" is set by the server when the write lands, not from the device
                // clock.
                val data = mapOf(
                    "id" to docRef.id,
                    "title" to title,
                    "message" to message,
                    "type" to systemType,
                    "isRead" to false,
                    "createdAt" to FieldValue.serverTimestamp()
                )
                docRef.set(data).await()

                // 2. Send push notification through the notification API
                val prefs = context.getSharedPreferences("pos_prefs", Context.MODE_PRIVATE)
                // getString's result is nullable in Kotlin, so the same fallback address is
                // repeated after the elvis operator.
                val apiUrl = prefs.getString("notification_api_url", "https://fcm.push-relay.example/send_notification.php")
                    ?: "https://fcm.push-relay.example/send_notification.php"
                
                val url = URL(apiUrl)
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json; utf-8")
                conn.setRequestProperty("Accept", "application/json")
                conn.doOutput = true

                val jsonPayload = JSONObject()
                jsonPayload.put("title", title)
                jsonPayload.put("body", message)
                // The relay receives title, body, audience fixed to "all", and a nested data
                // object whose "type" carries systemType.
                jsonPayload.put("audience", "all")
                
                val dataPayload = JSONObject()
                dataPayload.put("type", systemType)
                jsonPayload.put("data", dataPayload)

                val os = conn.outputStream
                val input = jsonPayload.toString().toByteArray(Charsets.UTF_8)
                os.write(input, 0, input.size)
                os.flush()
                os.close()

                // Reading responseCode sends the request and blocks until the relay answers. The
                // code is only logged, and no status counts as a failure.
                val responseCode = conn.responseCode
                Log.d("FCM_PUSH", "Response Code: $responseCode from $apiUrl")
                
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("FCM_PUSH", "Error sending POS push notification", e)
            }
        }
    }
}
