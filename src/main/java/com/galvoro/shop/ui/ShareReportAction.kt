/*
 * Turns the current attendance report list and selected filter into plain text and hands it to the
 * system share sheet.
 */
package com.galvoro.shop.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState

/** Shares the current staff attendance report as plain text through a chooser. */
class ShareReportAction(
    private val context: Context,
    private val reportList: MutableState<List<StaffReportSummary>>,
    private val selectedFilter: MutableState<String>
) {
    suspend operator fun invoke() {
        // Both states are read at call time, so the text matches whatever list and filter are
        // current.
        val reportText = buildShareText(reportList.value, selectedFilter.value)
        val shareIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, reportText)
            putExtra(Intent.EXTRA_SUBJECT, "Staff Attendance Report")
        }
        // The chooser shows the app picker on every share instead of using a default target.
        context.startActivity(Intent.createChooser(shareIntent, "রিপোর্ট শেয়ার করুন"))
    }
}
