/*
 * Uploads image files that shop documents still reference by a local path, then rewrites those
 * fields to the returned web address. doWork walks six shop collections through FirebaseUtils and
 * checks each document's image fields. uploadImageSync posts each local file and reads the JSON
 * reply. localFile turns a stored path into a File, both for uploading and for the later delete.
 * Firestore is always updated before any local file is removed.
 */
package com.galvoro.shop.workers

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.google.firebase.firestore.FirebaseFirestore
import com.galvoro.shop.utils.FirebaseUtils
import java.io.File
import kotlinx.coroutines.tasks.await
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * Always reports success, even when reads or uploads failed; documents with failed uploads keep
 * requiresSync set.
 */
class ImageSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val client = OkHttpClient()
    private val uploadUrl = "https://api.upload-host.example/upload.php"

    override suspend fun doWork(): Result {
        val db = FirebaseFirestore.getInstance()
        
        val imageFields = listOf("image", "imageProduct", "imageUrl", "guarantorImage", "voucherUrl", "logoBase64")
        
        val collections = listOf("customers", "suppliers", "products", "expenses", "transactions", "shopdata")

        for (col in collections) {
            try {
                // shopdata is read in full; other collections only where requiresSync is set
                val query = if (col == "shopdata") {
                    FirebaseUtils.getShopCollection(col)
                } else {
                    FirebaseUtils.getShopCollection(col).whereEqualTo("requiresSync", true)
                }
                
                // An exception here or later in this collection's loop is caught below, which
                // skips this collection's remaining documents and moves on to the next collection.
                val snapshot = query.get().await()
                
                for (doc in snapshot.documents) {
                    val data = doc.data ?: continue
                    val updates = mutableMapOf<String, Any>()
                    // allReplaced turns false when any local upload fails, while anyLocalImage
                    // records that some field was local whether or not its upload worked.
                    var allReplaced = true
                    var anyLocalImage = false
                    
                    for (field in imageFields) {
                        val imagePathOrUrl = data[field] as? String
                        if (imagePathOrUrl.isNullOrBlank()) continue
                        
                        // Check if it's a local path
                        if (imagePathOrUrl.startsWith("/data/") || imagePathOrUrl.startsWith("file://")) {
                            val uploadedUrl = uploadImageSync(imagePathOrUrl)
                            if (uploadedUrl != null) {
                                updates[field] = uploadedUrl
                            } else {
                                allReplaced = false
                            }
                            anyLocalImage = true
                        }
                    }
                    
                    if (updates.isNotEmpty()) {
                        if (allReplaced) {
                            updates["requiresSync"] = false
                        }
                        FirebaseUtils.getShopCollection(col).document(doc.id).update(updates).await()
                        // An uploaded local file goes only now, once the document points at its copy.
                        for (field in imageFields) if (field in updates) localFile(data[field] as String)?.delete()
                    } else if (!anyLocalImage) {
                        // Clear the flag when no image is a local file any more
                        FirebaseUtils.getShopCollection(col).document(doc.id).update("requiresSync", false).await()
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return Result.success()
    }

    /** The file that a stored local path ("/data/..." or "file://...") names. */
    private fun localFile(filePath: String): File? =
        (if (filePath.startsWith("file://")) Uri.parse(filePath).path else filePath)?.let { File(it) }

    /**
     * Returns the reply's url only when the JSON status is "success", otherwise null: a missing
     * file, a failed response, another status, or any exception, including a body that is not
     * JSON.
     */
    private fun uploadImageSync(filePath: String): String? {
        return try {
            val actualFile = localFile(filePath) ?: return null
            if (!actualFile.exists()) return null

            val requestBody = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(
                    "image",
                    actualFile.name,
                    actualFile.asRequestBody("image/jpeg".toMediaTypeOrNull())
                )
                .build()

            val request = Request.Builder()
                .url(uploadUrl)
                .post(requestBody)
                .build()

            // use closes the response on every path, and the inner return leaves uploadImageSync
            // directly with the url.
            return client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val body = response.body?.string()
                    val json = JSONObject(body ?: "")
                    if (json.optString("status") == "success") {
                        return json.optString("url")
                    }
                }
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
