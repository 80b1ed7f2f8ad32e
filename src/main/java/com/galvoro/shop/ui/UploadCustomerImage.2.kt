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

suspend fun uploadCustomerImage(
    context: Context,
    uri: Uri,
    snackbarHostState: SnackbarHostState,
    emiCustomerImageUrl: MutableState<String>,
    emiCustomerImageUploading: MutableState<Boolean>
) {
    try {
        // A null temp file returns early; the finally block still clears the uploading flag.
        val file = FileUtils.generateTempFileFromUri(context, uri) ?: return

        val client = OkHttpClient()
        val primaryRequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("image", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
            .build()

        val primaryRequest = Request.Builder()
            .url("https://api.upload-service.example/upload.php")
            .post(primaryRequestBody)
            .build()

        // execute() blocks the calling thread; only the UI updates below switch to Main.
        val primaryResponse = client.newCall(primaryRequest).execute()
        var responseBody = primaryResponse.body?.string()

        // Retry with the alternate form field name
        if (!primaryResponse.isSuccessful || responseBody.isNullOrBlank()) {
            val fallbackRequestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody("image/*".toMediaTypeOrNull()))
                .build()
            val fallbackRequest = Request.Builder()
                .url("https://api.upload-service.example/upload.php")
                .post(fallbackRequestBody)
                .build()
            val fallbackResponse = client.newCall(fallbackRequest).execute()
            responseBody = fallbackResponse.body?.string()

            // A failed fallback ends here without any failure snackbar.
            if (!fallbackResponse.isSuccessful || responseBody == null) return
        }

        // The server may answer with JSON or with the bare URL
        val finalUrl = try {
            val json = JSONObject(responseBody)
            // Prefers url, then link, then imageProduct; an absent key yields an empty string.
            val directUrl = json.optString(
                "url",
                json.optString("link", json.optString("imageProduct", ""))
            )
            if (directUrl.isNotBlank()) directUrl else responseBody
        } catch (e: Exception) {
            // A reply that is not JSON is used as the raw URL text.
            responseBody
        }
            .trim()
            .removeSurrounding("\"")
            .removeSurrounding("'")
            .replace("\\/", "/")

        if (finalUrl.startsWith("http")) {
            withContext(Dispatchers.Main) {
                showCustomerImageUrl(finalUrl, snackbarHostState, emiCustomerImageUrl)
            }
        } else {
            withContext(Dispatchers.Main) {
                showCustomerImageFailure(snackbarHostState)
            }
        }
    } catch (e: Exception) {
    } finally {
        // Runs on every path, including early returns and swallowed exceptions.
        withContext(Dispatchers.Main) {
            resetCustomerImageUploading(emiCustomerImageUploading)
        }
    }
}
