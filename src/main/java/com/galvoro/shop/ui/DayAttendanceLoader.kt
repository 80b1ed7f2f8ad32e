package com.galvoro.shop.ui

import com.google.firebase.firestore.DocumentSnapshot
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.tasks.await

/**
 * Loads one day's attendance records as a (day, records) pair; the records list is empty
 * when the fetch fails.
 */
class DayAttendanceLoader(
    private val dayStr: String
) {
    /**
     * Any exception yields an empty list, so a failed fetch looks the same as a day without
     * records.
     */
    suspend operator fun invoke(): Pair<String, List<DocumentSnapshot>> = try {
        // Records live under attendance/{dayStr}/records in the shop collection.
        val snap = FirebaseUtils.getShopCollection("attendance")
            .document(dayStr)
            .collection("records")
            .get()
            .await()
        dayStr to snap.documents
    } catch (_: Exception) {
        dayStr to emptyList()
    }
}
