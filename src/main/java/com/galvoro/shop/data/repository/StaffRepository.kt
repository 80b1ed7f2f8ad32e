/*
 * Streams and updates the shop's staff records in Firestore. A snapshot listener maps each staff
 * document to a StaffMember and emits the whole list, newest first, on every change. Deleting
 * staff touches the global users document before the shop's staff document. Two counters add late
 * and over-break minutes by server-side increment.
 */
package com.galvoro.shop.data.repository

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.galvoro.shop.data.model.StaffMember
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await

class StaffRepository {

    /** Live-streams the full staff list from Firestore. */
    fun observeStaffList(): Flow<List<StaffMember>> = callbackFlow {
        // The registration is kept so awaitClose can detach the listener when the collector
        // cancels; otherwise snapshots would keep arriving for a closed flow.
        val registration = FirebaseUtils.getShopCollection("staff")
            .orderBy("createdAt", Query.Direction.DESCENDING)
            .addSnapshotListener { snapshot, error ->
                if (error != null) { close(error); return@addSnapshotListener }
                // Documents that fail to map are skipped.
                val staff = snapshot?.documents?.mapNotNull { doc ->
                    runCatching {
                        // Missing string fields become empty strings, a missing role becomes a
                        // fixed default, and missing counters become 0; the Long counters are
                        // narrowed with toInt, so values past Int range wrap.
                        StaffMember(
                            id               = doc.id,
                            name             = doc.getString("name") ?: "",
                            role             = doc.getString("role") ?: "স্টাফ",
                            email            = doc.getString("email") ?: "",
                            phone            = doc.getString("phone") ?: "",
                            nid              = doc.getString("nid") ?: "",
                            bkashNumber      = doc.getString("bkashNumber") ?: "",
                            salary           = doc.getString("salary") ?: "",
                            weeklyOff        = doc.getString("weeklyOff") ?: "",
                            shiftStart       = doc.getString("shiftStart") ?: "",
                            shiftEnd         = doc.getString("shiftEnd") ?: "",
                            breakStart       = doc.getString("breakStart") ?: "",
                            breakEnd         = doc.getString("breakEnd") ?: "",
                            photoBase64      = doc.getString("photoBase64") ?: "",
                            attendancePin    = doc.getString("attendancePin") ?: "",
                            totalLateMinutes = doc.getLong("totalLateMinutes")?.toInt() ?: 0,
                            totalOverBreakMinutes = doc.getLong("totalOverBreakMinutes")?.toInt() ?: 0
                        )
                    }.getOrNull()
                }.orEmpty()
                // A null snapshot sends an empty list, and the trySend result is ignored, so a
                // rejected send is silently dropped.
                trySend(staff)
            }
        awaitClose { registration.remove() }
    }

    /** Marks the staff's user doc as disabled, then deletes the staff doc. */
    suspend fun deleteStaff(staffId: String) {
        // This update runs first; if it throws, await propagates and the staff document below is
        // not deleted.
        FirebaseFirestore.getInstance().collection("users").document(staffId)
            .update("role", "disabled")
            .await()
        FirebaseUtils.getShopCollection("staff").document(staffId).delete().await()
    }

    suspend fun incrementLateMinutes(staffId: String, minutes: Int) {
        // Zero or negative minutes return without writing, so this call never lowers the total.
        if (minutes <= 0) return
        FirebaseUtils.getShopCollection("staff").document(staffId)
            .update("totalLateMinutes", FieldValue.increment(minutes.toLong()))
            .await()
    }

    suspend fun incrementOverBreakMinutes(staffId: String, minutes: Int) {
        // Same guard and increment as for late minutes, on the over-break total.
        if (minutes <= 0) return
        FirebaseUtils.getShopCollection("staff").document(staffId)
            .update("totalOverBreakMinutes", FieldValue.increment(minutes.toLong()))
            .await()
    }
}
