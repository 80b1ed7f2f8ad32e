/*
 * Pages the shop's transactions out of Firestore, newest first, 100 at a time, into compose state
 * that the caller owns. loadTransactions marks a load as running, builds the query from the stored
 * cursor and starts it. On success it hands the snapshot to applyTransactionsPage on a
 * Default-dispatcher coroutine. That function turns each document into a display map, then on Main
 * replaces or extends the list, moves the cursor and clears both loading flags. lastDocument is
 * the link from one page to the next, so both functions must be given the same holders.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableState
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.QuerySnapshot
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Locale

/** Applies one Firestore transaction page to compose state on the main thread. */
internal suspend fun applyTransactionsPage(
    snapshot: QuerySnapshot,
    isInitial: Boolean,
    transactions: MutableState<List<Map<String, Any?>>>,
    lastDocument: MutableState<DocumentSnapshot?>,
    hasMore: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>
) {
    // Each item is the raw field map plus "id", a formatted "createdAt" string and a numeric
    // "timestamp" in epoch milliseconds. A createdAt stored as a Long of 1000 gives timestamp
    // 1000L, but it shows as the text "1000" in createdAt.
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
        // A refresh replaces the list outright, dropping every page loaded before it; later pages
        // are appended in arrival order. Below, hasMore becomes true only for exactly 100
        // documents: a page of 99 or 0 ends paging, and a last page of exactly 100 costs one more
        // request that comes back empty.
        if (isInitial) {
            transactions.value = pageItems
        } else {
            transactions.value = transactions.value + pageItems
        }
        // An empty page keeps the previous cursor.
        snapshot.documents.lastOrNull()?.let { lastDocument.value = it }
        // A full page means more documents may follow
        hasMore.value = snapshot.documents.size == 100
        // Both flags are cleared whichever kind of load ran, so a refresh also clears a
        // loadingMore left set by an earlier call.
        loading.value = false
        loadingMore.value = false
    }
}

/** Loads a page of 100 transactions; the first load resets the list, later loads continue after the last document */
internal fun loadTransactions(
    loading: MutableState<Boolean>,
    loadingMore: MutableState<Boolean>,
    lastDocument: MutableState<DocumentSnapshot?>,
    scope: CoroutineScope,
    transactions: MutableState<List<Map<String, Any?>>>,
    hasMore: MutableState<Boolean>,
    isRefresh: Boolean
) {
    // Sets only the flag for the kind of load running, so the full shimmer shows for the first
    // page and the list stays visible while a later page loads.
    if (isRefresh) loading.value = true else loadingMore.value = true
    // Pages are ordered by createdAt, newest first, at 100 per page. The hasMore check of
    // applyTransactionsPage relies on that same 100.
    var query: Query = FirebaseUtils.getShopCollection("transactions").orderBy("createdAt", Query.Direction.DESCENDING).limit(100)
    // A first load ignores the stored cursor and starts from the newest record again. A later
    // load resumes just after the last document already received.
    if (!isRefresh && lastDocument.value != null) query = query.startAfter(lastDocument.value!!)

    // Task listeners added without an executor run on the main thread, so the flag writes in the
    // null branch and in the failure listener are made there. A null snapshot clears both flags
    // and leaves the list, cursor and hasMore as they were.
    query.get().addOnSuccessListener { snap ->
        if (snap == null) { loading.value = false; loadingMore.value = false; return@addOnSuccessListener }
        // Mapping the snapshot runs off the main thread. Every state update for this page
        // happens inside applyTransactionsPage.
        scope.launch(Dispatchers.Default) {
            // isRefresh is passed as isInitial, so only a refresh replaces the list.
            applyTransactionsPage(snap, isRefresh, transactions, lastDocument, hasMore, loading, loadingMore)
        }
    }.addOnFailureListener {
        // A failed later page ends paging, so the list does not request it again and again.
        loading.value = false; loadingMore.value = false; if (!isRefresh) hasMore.value = false
    }
}
