package com.galvoro.shop.ui

import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.QuerySnapshot
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

/** Applies one Firestore transaction page to compose state on the main thread. */
private suspend fun loadTransactionsPage(
    snapshot: QuerySnapshot,
    isInitial: Boolean,
    transactions: MutableState<List<Map<String, Any>>>,
    lastDocument: MutableState<DocumentSnapshot?>,
    hasMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>
) {
    val pageItems = snapshot.documents.map { doc ->
        val m = doc.data ?: emptyMap()
        // Added keys override same-named document fields, so a raw createdAt is replaced by its
        // display string.
        m + mapOf(
            "id" to doc.id,
            "createdAt" to when (val c = m["createdAt"]) {
                is Timestamp -> SimpleDateFormat(
                    "dd MMM yyyy, hh:mm a",
                    Locale.getDefault()
                ).format(c.toDate())
                // A missing createdAt shows as empty text, and its timestamp falls back to 0L.
                null -> ""
                else -> c.toString()
            },
            "timestamp" to when (val c = m["createdAt"]) {
                is Timestamp -> c.toDate().time
                is Long -> c
                else -> 0L
            }
        )
    }
    // The mapping above runs on the caller's dispatcher. Only the state writes move to Main.
    withContext(Dispatchers.Main) {
        if (isInitial) {
            transactions.value = pageItems
        } else {
            transactions.value = transactions.value + pageItems
        }
        // An empty page keeps the previous cursor.
        snapshot.documents.lastOrNull()?.let { lastDocument.value = it }
        // A full page means more documents may follow
        hasMore.value = snapshot.documents.size == 100
        loading.value = false
        loadingMore.value = false
    }
}
