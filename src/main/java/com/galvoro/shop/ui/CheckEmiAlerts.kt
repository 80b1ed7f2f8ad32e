/*
 * Sends a daily reminder about upcoming EMI collections. It compares today's date with the last
 * run date in shared preferences and returns early if they match. Otherwise it counts EMI
 * transactions whose first pending instalment falls before three days from now, and it posts one
 * notification when that count is above zero. Today's date is saved only after that work finishes,
 * so a failure caught below leaves the day unmarked and a later call tries again.
 */
package com.galvoro.shop.ui

import android.content.Context

import com.google.firebase.Timestamp
import com.galvoro.shop.utils.FirebaseUtils
import com.galvoro.shop.utils.NotificationUtils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.tasks.await

internal suspend fun checkEmiAlerts(context: Context) {
    try {
        val prefs = context.getSharedPreferences("pos_prefs", Context.MODE_PRIVATE)
        // Local-time day string with English digits, so the stored value and today's value compare
        // as plain text.
        val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(Date())
        val lastCheckDate = prefs.getString("last_daily_alert_date", "")

        // Skip if already checked today
        if (lastCheckDate == todayStr) return

        val cal = Calendar.getInstance()
        // Now plus three days, including the current time of day.
        cal.add(Calendar.DAY_OF_YEAR, 3) // 3 days reminder
        val threeDaysLater = cal.time

        val emiSnap = FirebaseUtils.getShopCollection("transactions")
            .whereEqualTo("paymentType", "emi")
            .get().await()

        var pendingEmis = 0

        for (doc in emiSnap.documents) {
            val data = doc.data ?: continue
            // A missing schedule becomes an empty list, and entries that are not maps are dropped,
            // so such a document counts nothing.
            val schedule = ((data["emiSchedule"] as? List<*>) ?: emptyList<Any?>()).filterIsInstance<Map<*, *>>()

            // Check if the next pending EMI is due within 3 days
            val nextPending = schedule.firstOrNull { it["status"]?.toString() == "pending" }
            val dueDateTs = nextPending?.get("dueDate") as? Timestamp
            // There is no lower bound, so an overdue pending instalment also counts. For example,
            // one due yesterday is before now plus three days.
            val hasUpcoming = dueDateTs != null && dueDateTs.toDate().before(threeDaysLater)

            // Each transaction adds at most one, however many of its instalments are due.
            if (hasUpcoming) pendingEmis++
        }

        if (pendingEmis > 0) {
            val title = "অটোমেটেড ড্যাশবোর্ড আপডেট"
            val msg = "আপনার $pendingEmis টি কিস্তি (EMI) আদায়ের তারিখ আগামী ৩ দিনের মধ্যে। অ্যালার্ট পেইজে চেক করুন।"
            NotificationUtils.sendPushNotification(context, title, msg, "daily_summary")
        }

        prefs.edit().putString("last_daily_alert_date", todayStr).apply()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
