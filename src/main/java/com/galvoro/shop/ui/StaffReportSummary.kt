/*
 * Holds one staff member's attendance report figures: day counts, late and over-break totals, the
 * per-minute penalty, the salary deduction and the daily records.
 */
package com.galvoro.shop.ui

data class StaffReportSummary(
    val staffId:           String,
    val staffName:         String,
    val staffRole:         String,
    val monthlySalary:     Double,
    val totalDays:         Int,
    val presentDays:       Int,
    val absentDays:        Int,
    val totalLateMinutes:  Int,
    val totalOverBreakMinutes: Int,
    val lateCount:         Int,
    val overBreakCount:    Int,
    val penaltyPerMin:     Double,
    val salaryDeduction:   Double,
    val records:           List<DailyAttendanceRecord>
)
