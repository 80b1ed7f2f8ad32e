/*
 * Copies picked content from a content Uri into app-private storage: either a named file kept in
 * filesDir or a temporary file in cacheDir. Both public calls go through one private copy step
 * that turns any failure into null.
 */
package com.galvoro.shop.utils

import android.content.Context
import android.net.Uri
import java.io.File

object FileUtils {

    /**
     * Copies the picked content into the app's files folder and returns it as a "file://" path,
     * which ImageSyncWorker later uploads; null when the content cannot be read.
     */
    fun copyUriToFilesDir(context: Context, uri: Uri, fileName: String): String? =
        copy(context, uri, File(context.filesDir, fileName))?.let { "file://" + it.absolutePath }

    /** Copies the picked content into a temporary file of the cache folder for an upload. */
    fun generateTempFileFromUri(context: Context, uri: Uri): File? =
        copy(context, uri, File.createTempFile("upload_", ".jpg", context.cacheDir))

    /**
     * Returns target only after the whole stream has been copied; a null stream from
     * openInputStream, or any exception while reading or writing, gives null.
     */
    private fun copy(context: Context, uri: Uri, target: File): File? = try {
        context.contentResolver.openInputStream(uri)?.use { input ->
            target.outputStream().use { input.copyTo(it) }
            target
        }
    } catch (e: Exception) {
        null
    }
}
