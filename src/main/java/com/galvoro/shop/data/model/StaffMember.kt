/*
 * Holds one staff member's profile, schedule and attendance totals as an immutable record; every
 * field has a default, so an empty instance can be built without arguments.
 */
package com.galvoro.shop.data.model

data class StaffMember(
    val id: String = "",
    val name: String = "",
    val role: String = "স্টাফ",
    val email: String = "",
    val phone: String = "",
    val nid: String = "",
    val bkashNumber: String = "",
    val salary: String = "",
    val weeklyOff: String = "",
    val shiftStart: String = "",
    val shiftEnd: String = "",
    val breakStart: String = "",
    val breakEnd: String = "",
    val photoBase64: String = "",
    val attendancePin: String = "",
    val totalLateMinutes: Int = 0,
    val totalOverBreakMinutes: Int = 0,
    val accessLevel: String = "Normal"
)
