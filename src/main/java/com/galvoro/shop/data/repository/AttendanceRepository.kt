package com.galvoro.shop.data.repository

import com.google.firebase.firestore.SetOptions
import com.galvoro.shop.utils.FirebaseUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext

class AttendanceRepository {

    /**
     * Live snapshot of a single worker's attendance record for one day.
     * Emits `null` when no document exists.
     */
    fun observeAttendance(dateStr: String, uid: String): Flow<Map<String, Any>?> = callbackFlow {
        val reg = FirebaseUtils.getShopCollection("attendance")
            .document(dateStr).collection("records").document(uid)
            .addSnapshotListener { snapshot, _ ->
                trySend(if (snapshot?.exists() == true) snapshot.data else null)
            }
        // Keeps the flow open until the collector cancels, then detaches the listener.
        awaitClose { reg.remove() }
    }

    /**
     * Records for each day of the current month up to today, most recent first.
     * Days are fetched in parallel; days without a record or with a failed read are skipped.
     */
    suspend fun fetchMonthHistory(uid: String): List<Pair<String, Map<String, Any>>> = withContext(Dispatchers.IO) {
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        // We fetch today and all other days in the current month
        val currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)

        coroutineScope {
            (0 until currentDay).map { i ->
                async {
                    val cal = Calendar.getInstance().apply {
                        // Steps back i days from today. Since i stays below the day of the month,
                        // every date falls in the current month. On the 5th, i = 0..4 gives the
                        // 5th down to the 1st, which is the newest-first order.
                        add(Calendar.DAY_OF_YEAR, -i)
                    }
                    // SimpleDateFormat is not thread-safe and is shared by the parallel fetches
                    val dateStr = synchronized(sdf) { sdf.format(cal.time) }
                    // A failed read turns into null for that day only, so one bad day does not
                    // fail the whole history.
                    runCatching {
                        val snap = FirebaseUtils.getShopCollection("attendance")
                            .document(dateStr).collection("records").document(uid)
                            .get().await()
                        if (snap != null && snap.exists() && snap.data != null) dateStr to snap.data!!
                        else null
                    }.getOrNull()
                }
            }.awaitAll().filterNotNull()
        }
    }

    /** Write a single check-in or check-out update to Firestore. */
    suspend fun logAttendanceAction(
        dateStr: String,
        uid: String,
        data: Map<String, Any>
    ) {
        // Merge keeps fields already in the record, so a check-out write leaves the earlier
        // check-in fields in place.
        FirebaseUtils.getShopCollection("attendance")
            .document(dateStr).collection("records").document(uid)
            .set(data, SetOptions.merge())
            .await()
    }
}
