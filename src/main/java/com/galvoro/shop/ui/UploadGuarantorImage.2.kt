package com.galvoro.shop.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.galvoro.shop.utils.FileUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

suspend fun uploadGuarantorImage(
    context: Context,
    uri: Uri,
    snackbarHostState: SnackbarHostState,
    emiGuarantorImageUrl: MutableState<String>,
    emiGuarantorImageUploading: MutableState<Boolean>
) {
    try {
        val file = FileUtils.generateTempFileFromUri(context, uri) ?: return
        val client = OkHttpClient()
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "image",
                file.name,
                file.asRequestBody("image/*".toMediaTypeOrNull())
            )
            .build()
        val request = Request.Builder()
            .url("https://api.shop.example/upload.php")
            .post(requestBody)
            .build()
        var response = client.newCall(request).execute()
        var raw = response.body?.string()
        // Non-2xx status, null body or blank body all count as failure; the request is then sent
        // once more with the field name "file".
        val uploadFailed = !response.isSuccessful || raw == null || raw.isBlank()
        if (uploadFailed) {
            // Retry with the alternative form field name
            val fb = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "file",
                    file.name,
                    file.asRequestBody("image/*".toMediaTypeOrNull())
                )
                .build()
            val fr2 = Request.Builder()
                .url("https://api.shop.example/upload.php")
                .post(fb)
                .build()
            response = client.newCall(fr2).execute()
            raw = response.body?.string()
        }
        // Holds the retry's response if it ran, otherwise the first; a failing status ends here
        // without a snackbar.
        if (!response.isSuccessful) return
        val payload = raw ?: return
        // The server answers either with JSON or with the bare URL
        val url = try {
            val json = JSONObject(payload)
            // Key precedence is url, then link, then imageProduct; missing or blank keys fall back
            // to the whole body.
            json.optString("url", json.optString("link", json.optString("imageProduct", ""))).ifBlank { payload }
        } catch (e: Exception) {
            payload
        }
        val cleaned = url.trim().removeSurrounding("\"").removeSurrounding("'").replace("\\/", "/")
        // Only values starting with http count as success.
        if (cleaned.startsWith("http")) {
            withContext(Dispatchers.Main) {
                emiGuarantorImageUrl.value = cleaned
                snackbarHostState.showSnackbar("Guarantor image uploaded")
            }
        } else {
            withContext(Dispatchers.Main) {
                snackbarHostState.showSnackbar("Guarantor image upload failed")
            }
        }
    } catch (e: Exception) {
    } finally {
        // Runs on every exit, including early returns and caught exceptions, so the uploading flag
        // always resets.
        withContext(Dispatchers.Main) {
            emiGuarantorImageUploading.value = false
        }
    }
}
