/*
 * Holds one day's attendance as an immutable value, with every time and the status kept as plain
 * strings.
 */
package com.galvoro.shop.ui

data class DailyAttendanceRecord(
    val date: String,
    val entryTime: String,
    val exitTime: String,
    val breakStartTime: String,
    val breakEndTime: String,
    val status: String,
    val lateMinutes: Int,
    val isOverBreak: Boolean,
    val overBreakMinutes: Int
)
