/*
 * Uploads an image chosen by URI to an API as a multipart form and passes the outcome to UI
 * helpers on the main dispatcher. The URI is copied to a temporary file and posted under the field
 * "image". If that reply fails or is blank, it is posted again under "file". A URL is taken from
 * the JSON reply or from the raw text, and the uploading flag goes to finishGuarantorImageUpload
 * on every path.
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

suspend fun uploadGuarantorImage(
    context: Context,
    uri: Uri,
    apiUrl: String,
    snackbarHostState: SnackbarHostState,
    guarantorImageUrl: MutableState<String>,
    guarantorImageUploading: MutableState<Boolean>
) {
    try {
        // When no temporary file can be made, nothing is uploaded or shown, but the finally block
        // still runs.
        val file = FileUtils.generateTempFileFromUri(context, uri)
        if (file != null) {
            val client = OkHttpClient()
            val mediaType = "image/*".toMediaTypeOrNull()
            var requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("image", file.name, file.asRequestBody(mediaType))
                .build()

            var request = Request.Builder()
                .url(apiUrl)
                .post(requestBody)
                .build()
            // execute() blocks until the reply arrives and throws on network failure, which the
            // outer catch handles.
            var response = client.newCall(request).execute()
            var responseText = response.body?.string()

            // Retry with the alternative form field name if the first attempt gave nothing usable
            if (!response.isSuccessful || responseText.isNullOrBlank()) {
                requestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.name, file.asRequestBody(mediaType))
                    .build()
                request = Request.Builder()
                    .url(apiUrl)
                    .post(requestBody)
                    .build()
                response = client.newCall(request).execute()
                responseText = response.body?.string()
            }

            // A null body fails here, but a blank body from a successful retry still goes on to
            // parsing.
            if (response.isSuccessful && responseText != null) {
                val uploadedImageUrl = try {
                    val json = JSONObject(responseText)
                    // Keys are tried in the order url, link, imageProduct. For example,
                    // {"link":"a"} gives "a", and if none is present the raw reply is used.
                    val parsedUrl = json.optString("url", json.optString("link", json.optString("imageProduct", "")))
                    if (parsedUrl.isNotBlank()) parsedUrl else responseText
                } catch (e: Exception) {
                    responseText
                }.trim().removeSurrounding("\"").removeSurrounding("'").replace("\\/", "/")

                // Only values starting with http count as a link; anything else goes to the
                // link-not-found helper.
                if (uploadedImageUrl.startsWith("http")) {
                    withContext(Dispatchers.Main) {
                        showGuarantorImageUploadSuccess(
                            parsedUrl = uploadedImageUrl,
                            snackbarHostState = snackbarHostState,
                            guarantorImageUrl = guarantorImageUrl
                        )
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        showGuarantorImageLinkNotFound(snackbarHostState)
                    }
                }
            } else {
                withContext(Dispatchers.Main) {
                    showGuarantorImageUploadFailed(snackbarHostState)
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions from file copying, the network or reading the body all end up in the error
        // helper.
        withContext(Dispatchers.Main) {
            showGuarantorImageUploadError(snackbarHostState, e)
        }
    } finally {
        // Runs after success, failure and exceptions alike, so the uploading flag is handed on
        // whichever path was taken.
        withContext(Dispatchers.Main) {
            finishGuarantorImageUpload(guarantorImageUploading)
        }
    }
}
