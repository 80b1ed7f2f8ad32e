/*
 * Uploads the image behind a content Uri as a multipart form and publishes the returned link to
 * Compose state. The Uri is copied to a temporary file and posted under the "image" field. If that
 * answer fails or is empty, it is posted again under "file". The reply is read as JSON or as a
 * bare link, cleaned up, and accepted only if it starts with "http". Results go to the snackbar
 * helpers on the main thread, and the uploading flag is cleared last.
 */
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

internal suspend fun uploadCustomerImage(
    context: Context,
    uri: Uri,
    snackbarHostState: SnackbarHostState,
    emiCustomerImageUrl: MutableState<String>,
    emiCustomerImageUploading: MutableState<Boolean>
) {
    try {
        // If no temporary file can be made, the function returns early, but the finally block
        // still clears the uploading flag.
        val file = FileUtils.generateTempFileFromUri(context, uri) ?: return
        val client = OkHttpClient()
        var body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("image", file.name, file.asRequestBody("image/*".toMediaTypeOrNull())).build()
        var request = Request.Builder().url("https://api.upload-host.example/upload.php").post(body).build()
        var response = client.newCall(request).execute()
        var bodyText = response.body?.string()

        // A failed status and a successful but blank body both trigger the second attempt.
        val needsFallbackKey = !response.isSuccessful || bodyText.isNullOrBlank()

        // Retry with the "file" form field when the "image" field was not accepted
        if (needsFallbackKey) {
            body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.name, file.asRequestBody("image/*".toMediaTypeOrNull())).build()
            request = Request.Builder().url("https://api.upload-host.example/upload.php").post(body).build()
            response = client.newCall(request).execute()
            bodyText = response.body?.string()
        }

        if (response.isSuccessful && bodyText != null) {
            // The server may answer with JSON holding the link, or with the bare link itself
            val url = try {
                val json = JSONObject(bodyText)
                // Keys are tried as url, then link, then imageProduct; if all are missing or
                // blank, the raw body is used instead.
                json.optString("url", json.optString("link", json.optString("imageProduct", ""))).ifBlank { bodyText }
            } catch (_: Exception) {
                bodyText
            }
            val finalUrl = url.trim().removeSurrounding("\"").removeSurrounding("'").replace("\\/", "/")
            if (finalUrl.startsWith("http")) {
                withContext(Dispatchers.Main) {
                    showCustomerImageSuccess(finalUrl, snackbarHostState, emiCustomerImageUrl)
                }
            } else {
                withContext(Dispatchers.Main) { showCustomerImageFailure(snackbarHostState) }
            }
        } else withContext(Dispatchers.Main) { showCustomerImageFailure(snackbarHostState) }
    } catch (_: Exception) {
        // Any exception, such as a network error from either request, is reported as a failure.
        withContext(Dispatchers.Main) { showCustomerImageFailure(snackbarHostState) }
    } finally {
        withContext(Dispatchers.Main) { finishCustomerImageUpload(emiCustomerImageUploading) }
    }
}
