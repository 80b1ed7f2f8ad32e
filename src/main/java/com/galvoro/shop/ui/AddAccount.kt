/*
 * Adds a new account document to the shop's accounts collection in Firestore and reports progress
 * through snackbars and a loading flag. The write's listeners are not suspending, so their
 * messages are launched in the given scope, and the loading flag is cleared once the write
 * completes.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import com.galvoro.shop.auth.ShopSession
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun addAccount(
    snackbarHostState: SnackbarHostState,
    name: String,
    initBal: Double,
    scope: CoroutineScope,
    loading: MutableState<Boolean>
) {
    // showSnackbar suspends until this message is dismissed or times out, so the write starts only
    // after that.
    snackbarHostState.showSnackbar("নতুন অ্যাকাউন্ট যোগ করা হচ্ছে...")

    fun currentUserName(): String? = ShopSession.currentUserName

    fun onAccountSaved() {
        scope.launch {
            snackbarHostState.showSnackbar("অ্যাকাউন্ট সফলভাবে যোগ করা হয়েছে!")
        }
    }

    fun onAccountSaveFailed(e: Exception) {
        scope.launch {
            snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
        }
    }

    // Called from the complete listener, so the flag resets after both success and failure.
    fun setLoading(value: Boolean) {
        loading.value = value
    }

    // The name is trimmed, servedBy falls back to "System" when no session user is set, and
    // createdAt is filled in by the server.
    FirebaseUtils.getShopCollection("accounts")
        .add(
            mapOf(
                "name" to name.trim(),
                "balance" to initBal,
                "servedBy" to (currentUserName() ?: "System"),
                "createdAt" to FieldValue.serverTimestamp()
            )
        )
        .addOnSuccessListener {
            onAccountSaved()
        }
        .addOnFailureListener { e ->
            onAccountSaveFailed(e)
        }
        .addOnCompleteListener { setLoading(false) }
}
