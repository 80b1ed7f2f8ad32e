/*
 * Adds a category document to the shop's categories collection and waits for the write to finish.
 * It then clears the shared field and shows a success snackbar. Any exception is shown with its
 * message instead.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.tasks.await

internal suspend fun submitNewCategory(
    snackbarHostState: SnackbarHostState,
    newCategoryName: MutableState<String>,
) {
    try {
        // The server timestamp is a sentinel value, so Firestore fills in the time and the device
        // clock is not used.
        val data = mapOf(
            "name" to newCategoryName.value.trim(),
            "servedBy" to (ShopSession.currentUserName ?: "System"),
            "createdAt" to FieldValue.serverTimestamp(),
        )
        FirebaseUtils.getShopCollection("categories").add(data).await()
        // The field is cleared only once the write succeeded.
        newCategoryName.value = ""
        snackbarHostState.showSnackbar("ক্যাটাগরি সফলভাবে যোগ করা হ\u09dfেছে")
    } catch (e: Exception) {
        // On failure the field is not cleared, so the typed name stays for a retry.
        snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
    }
}
