/*
 * Uploads an image chosen by Uri to a fixed endpoint and stores the returned link in Compose
 * state. guarantorImageUpload wraps uploadGuarantorImage. That function copies the Uri to a temp
 * file and posts it as multipart field "image", retrying once as "file" if the reply fails or is
 * blank. It reads the reply as JSON or as raw text, cleans it, and accepts it only if it starts
 * with "http". UI updates run on the main dispatcher, and the uploading flag is always cleared.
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

suspend fun guarantorImageUpload(
    context: Context,
    uri: Uri,
    snackbarHostState: SnackbarHostState,
    emiGuarantorImageUrl: MutableState<String>,
    emiGuarantorImageUploading: MutableState<Boolean>
) {
    // Exceptions from the file copy, the network or parsing all end in the failure snackbar
    // instead of propagating.
    try {
        uploadGuarantorImage(
            context = context,
            uri = uri,
            snackbarHostState = snackbarHostState,
            emiGuarantorImageUrl = emiGuarantorImageUrl
        )
    } catch (_: Exception) {
        withContext(Dispatchers.Main) { showGuarantorImageFailure(snackbarHostState) }
    } finally {
        withContext(Dispatchers.Main) {
            // Runs after success, failure, an exception, or the silent early return when no temp
            // file is made.
            emiGuarantorImageUploading.value = false
        }
    }
}

private suspend fun uploadGuarantorImage(
    context: Context,
    uri: Uri,
    snackbarHostState: SnackbarHostState,
    emiGuarantorImageUrl: MutableState<String>
) {
    // A null temp file returns without showing any snackbar.
    val file = FileUtils.generateTempFileFromUri(context, uri) ?: return

    val client = OkHttpClient()
    val body = MultipartBody.Builder()
        .setType(MultipartBody.FORM)
        .addFormDataPart(
            "image",
            file.name,
            file.asRequestBody("image/*".toMediaTypeOrNull())
        )
        .build()
    val request = Request.Builder()
        .url("https://api.upload-host.example/upload.php")
        .post(body)
        .build()
    // execute() blocks the current thread; only the UI updates below move to Main.
    var response = client.newCall(request).execute()
    var resultData = response.body?.string()

    // Retry with the alternate form field name
    if (!response.isSuccessful || resultData.isNullOrBlank()) {
        val fallbackBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                file.name,
                file.asRequestBody("image/*".toMediaTypeOrNull())
            )
            .build()
        val fallbackRequest = Request.Builder()
            .url("https://api.upload-host.example/upload.php")
            .post(fallbackBody)
            .build()
        response = client.newCall(fallbackRequest).execute()
        resultData = response.body?.string()
    }
    // A non-success or null body after the retry shows the failure snackbar.
    if (response.isSuccessful && resultData != null) {
        var finalUrl: String = resultData
        try {
            val json = JSONObject(resultData)
            // Keys are tried in the order url, link, imageProduct. A present but empty url yields
            // "" and falls through to the raw body.
            finalUrl = json.optString("url", json.optString("link", json.optString("imageProduct", "")))
            if (finalUrl.isBlank()) finalUrl = resultData
        } catch (_: Exception) {}
        finalUrl = finalUrl.trim().removeSurrounding("\"").removeSurrounding("'").replace("\\/", "/")
        if (finalUrl.startsWith("http")) {
            withContext(Dispatchers.Main) {
                showGuarantorImageSuccess(finalUrl, snackbarHostState, emiGuarantorImageUrl)
            }
        } else {
            withContext(Dispatchers.Main) { showGuarantorImageFailure(snackbarHostState) }
        }
    } else withContext(Dispatchers.Main) { showGuarantorImageFailure(snackbarHostState) }
}
