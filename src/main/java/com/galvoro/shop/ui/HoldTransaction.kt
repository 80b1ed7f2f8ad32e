/*
 * Marks an existing transaction as a held bill, after checking that the cart has loaded and is not
 * empty. Every outcome is reported in a snackbar, and submitting is cleared at the end.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.SetOptions
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.tasks.await

internal suspend fun holdTransaction(
    snackbarHostState: SnackbarHostState,
    txId: String,
    onSuccess: () -> Unit,
    submitting: MutableState<Boolean>,
    cartLoading: MutableState<Boolean>,
    cart: MutableState<List<Map<String, Any?>>>,
) {
    // Set before the try so the finally clears it on every path, including the early returns
    // below.
    submitting.value = true
    try {
        // While it is still loading, the cart may look empty, so this check comes first and shows
        // the loading message rather than the empty-cart one.
        if (cartLoading.value) {
            snackbarHostState.showSnackbar("কার্ট লোড হচ্ছে...")
            return
        }
        // An empty cart is refused before anything is written.
        if (cart.value.isEmpty()) {
            snackbarHostState.showSnackbar("কার্ট খালি")
            return
        }

        // Keep this transaction as a held bill.
        FirebaseUtils.getShopCollection("transactions").document(txId).set(
            mapOf(
                "isHeld" to true,
                "heldAt" to FieldValue.serverTimestamp(),
                "isComplete" to false,
                "updatedAt" to FieldValue.serverTimestamp(),
            ),
            SetOptions.merge()
        ).await()

        // Reached only after await has confirmed the merge write, which changed just the four
        // fields above and left the document's other fields as they were.
        snackbarHostState.showSnackbar("\u09b9\u09cb\u09b2\u09cd\u09a1 \u0995\u09b0\u09be \u09b9\u09df\u09c7\u099b\u09c7")
        // showSnackbar suspends until the snackbar is dismissed, so onSuccess runs only after it
        // closes.
        onSuccess()
    } catch (e: Exception) {
        // A null or blank exception message falls back to the fixed text.
        val msg = e.message?.takeIf { it.isNotBlank() } ?: "হোল্ড ব্যর্থ"
        snackbarHostState.showSnackbar(msg)
    } finally {
        submitting.value = false
    }
}
