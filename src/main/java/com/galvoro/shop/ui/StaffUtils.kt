package com.galvoro.shop.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object StaffUtils {

    // Time strings (e.g. "09:00 AM" or "14:30") কে মিনিটে কনভার্ট করার ফাংশন
    fun parseToMins(timeStr: String): Int {
        // -1 marks a missing or unparseable time. Callers check for it.
        if (timeStr.isBlank() || timeStr == "None") return -1
        return try {
            val parts = timeStr.trim().split(" ")
            val time = parts[0]
            val ampm = parts.getOrNull(1)?.uppercase() ?: "AM"
            val tp = time.split(":")
            var h = tp[0].toInt()
            val m = tp[1].toInt()
            // Text without a suffix is treated as AM, so "14:30" stays 870. "12:15 AM" becomes 15.
            if (ampm == "PM" && h != 12) h += 12
            if (ampm == "AM" && h == 12) h = 0
            h * 60 + m
        } catch (e: Exception) { -1 }
    }

    // স্টাফ এখন ডিউটিতে আছে কি না তা চেক করার ফাংশন
    fun isCurrentDuty(startStr: String, endStr: String): Boolean {
        val start = parseToMins(startStr)
        val end = parseToMins(endStr)
        if (start == -1 || end == -1) return false

        val cal = Calendar.getInstance()
        val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

        // ডিউটি যদি একই দিনের মধ্যেই শেষ হয়
        if (start <= end) return now in start..end
        // ডিউটি যদি নাইট শিফট হয় (যেমন: রাত ১০টা থেকে সকাল ৭টা)
        else return now >= start || now <= end
    }

    // ডিউটিতে দেরি হয়েছে কি না তা চেক করার ফাংশন (১০ মিনিটের বাফার)
    fun calculateLateStatus(shiftStartTime: String, shiftEndTime: String): Pair<String, Int> {
        if (shiftStartTime.isBlank()) return Pair("সময়মতো", 0)

        val shiftStartMins = parseToMins(shiftStartTime)
        val shiftEndMins = parseToMins(shiftEndTime)
        if (shiftStartMins == -1) return Pair("সময়মতো", 0)

        val cal = Calendar.getInstance()
        var currentMins = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)

        var diff = currentMins - shiftStartMins

        // নাইট শিফটের ক্ষেত্রে আগের দিন রাতে ঢুকলে আজ সকালে ক্লক ইন করা এবং ডেট ক্রস চেক
        if (shiftEndMins != -1 && shiftStartMins > shiftEndMins && currentMins < 720) {
            currentMins += 24 * 60
            diff = currentMins - shiftStartMins
        }

        // Up to 10 minutes late still counts as on time. Past that, the full diff is reported, not
        // diff minus 10.
        return if (diff > 10) {
            val hrs = diff / 60
            val mins = diff % 60
            val timeStr = if (hrs > 0) "${hrs} ঘণ্টা " else ""
            Pair("$timeStr$mins মিনিট লেট", diff)
        } else if (diff < 0) {
            Pair("আগে এসেছেন", 0)
        } else {
            Pair("সময়মতো", 0)
        }
    }

    // ডেট ক্রস করা শিফটের লজিক্যাল তারিখ ঠিক করার ফাংশন
    fun getLogicalShiftDate(startStr: String, endStr: String): String {
        val cal = Calendar.getInstance()
        val startMins = parseToMins(startStr)
        val endMins = parseToMins(endStr)

        // নাইট শিফট হলে এবং বর্তমান সময় দুপুর ১২টার আগে হলে আগের দিনের ডেট রেফারেন্স দেবে
        if (startMins != -1 && endMins != -1 && startMins > endMins) {
            val now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
            // Before noon on a night shift, the shift belongs to yesterday's date.
            if (now < 720) {
                cal.add(Calendar.DAY_OF_YEAR, -1)
            }
        }
        return SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(cal.time)
    }

    // Base64 String কে Bitmap ইমেজে কনভার্ট করার ফাংশন
    fun decodeBase64(base64Str: String): Bitmap? {
        if (base64Str.isBlank()) return null
        return try {
            val bytes = Base64.decode(base64Str, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) { null }
    }

    // Bitmap ইমেজ কে Base64 String এ কনভার্ট করার ফাংশন
    fun encodeBitmapToBase64(bitmap: Bitmap): String {
        val byteArrayOutputStream = ByteArrayOutputStream()
        // JPEG drops transparency. Quality 50 keeps the string small.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream)
        val byteArray = byteArrayOutputStream.toByteArray()
        return Base64.encodeToString(byteArray, Base64.NO_WRAP)
    }
}
