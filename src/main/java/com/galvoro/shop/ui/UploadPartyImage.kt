/*
 * Uploads a picked image to the given endpoint as multipart form data and turns the reply into an
 * image URL. The Uri is copied to a temp file and posted under the field name image, and the post
 * repeats with file when the first attempt fails or returns an empty body. The reply is read as
 * JSON or as plain text, cleaned, and accepted only if it starts with http. Every outcome is
 * reported through snackbar helpers, and the uploading flag is cleared at the end.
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

/**
 * Must run off the main thread because execute() blocks; every UI update switches to Main.
 */
internal suspend fun uploadPartyImage(
    context: Context,
    uri: Uri,
    apiUrl: String,
    snackbarHostState: SnackbarHostState,
    imageUrl: MutableState<String>,
    imageUploading: MutableState<Boolean>
) {
    try {
        val tempFile = FileUtils.generateTempFileFromUri(context, uri)
        // If no temp file can be made, nothing is uploaded and only the uploading flag is cleared.
        tempFile?.let { file ->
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
                .url(apiUrl)
                .post(requestBody)
                .build()
            // execute blocks this thread until the server answers or the call fails.
            var response = client.newCall(request).execute()
            // A response body can be read only once, so its text is kept in responseStr for the
            // checks and parsing below.
            var responseStr = response.body?.string()
            // Retry with the "file" field name if the "image" upload gave no usable answer
            if (!response.isSuccessful || responseStr == null || responseStr.isBlank()) {
                val fallbackBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(
                        "file",
                        file.name,
                        file.asRequestBody("image/*".toMediaTypeOrNull())
                    )
                    .build()
                val fallbackRequest = Request.Builder()
                    .url(apiUrl)
                    .post(fallbackBody)
                    .build()
                // The second response replaces the first, so only its status and body decide the
                // outcome.
                response = client.newCall(fallbackRequest).execute()
                responseStr = response.body?.string()
            }
            // A null body or a failed second attempt ends with the no-response message.
            if (response.isSuccessful && responseStr != null) {
                var url = ""
                try {
                    val jsonObj = JSONObject(responseStr)
                    // Looks up url first, then link, then imageProduct. JSON without these keys
                    // falls back to the raw body.
                    url = jsonObj.optString("url", jsonObj.optString("link", jsonObj.optString("imageProduct", "")))
                    if (url.isBlank()) url = responseStr
                } catch (e: Exception) {
                    // A body that is not JSON, such as a bare URL, is used as the URL itself.
                    url = responseStr
                }
                // Clean the url string (trim, strip surrounding quotes, unescape slashes)
                url = url.trim().removeSurrounding("\"").removeSurrounding("'").replace("\\/", "/")
                if (url.startsWith("http")) {
                    withContext(Dispatchers.Main) {
                        showImageUploadSuccess(url, snackbarHostState, imageUrl)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // Text that is not a URL goes only to the snackbar; imageUrl is not passed
                        // here and keeps its value.
                        showApiUrlResult(snackbarHostState, url)
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    showUploadFailed(snackbarHostState)
                }
            }
        }
    } catch (e: Exception) {
        // File and network errors from either attempt end up here.
        withContext(Dispatchers.Main) {
            // Exceptions from the temp file or either request land here, and the message is still
            // shown on Main.
            showPartyImageUploadError(snackbarHostState, e)
        }
    } finally {
        withContext(Dispatchers.Main) {
            // Runs after success, failure or a missing temp file, so the uploading indicator is
            // turned off in every case.
            finishPartyImageUpload(imageUploading)
        }
    }
}
