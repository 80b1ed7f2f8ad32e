/*
 * Merges the trimmed name, the trimmed phone and the Base64 photo, stored unchanged, into the
 * user's Firestore document keyed by uid. It then reports success or the error message in a
 * snackbar.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.tasks.await

internal suspend fun saveProfile(
    user: FirebaseUser,
    snackbarHostState: SnackbarHostState,
    userName: MutableState<String>,
    userPhone: MutableState<String>,
    userPhotoBase64: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        // Any exception from the write, including a failure that await rethrows, is shown in a
        // snackbar instead of being propagated.
        try {
            // Merge so that fields not edited on this screen are kept
            FirebaseFirestore.getInstance()
                .collection("users")
                .document(user.uid)
                .set(mapOf(
                    "userName" to userName.value.trim(),
                    "userPhone" to userPhone.value.trim(),
                    "userPhoto" to userPhotoBase64.value
                ), SetOptions.merge())
                .await()
            snackbarHostState.showSnackbar("প্রোফাইল সফলভাবে আপডেট করা হয়েছে!")
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
        }
    } finally {
        // Because showSnackbar suspends until the message is dismissed, the flag clears only
        // afterwards; it also clears on cancellation.
        saving.value = false
    }
}
