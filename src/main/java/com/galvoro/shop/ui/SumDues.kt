/*
 * Splits a snapshot's dues into EMI and non-EMI totals and writes each total to its own state
 * holder.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableLongState
import com.google.firebase.firestore.QuerySnapshot

fun sumDues(
    snapshot: QuerySnapshot,
    dueNonEmi: MutableLongState,
    emiDue: MutableLongState
) {
    var non = 0L
    var emi = 0L
    for (d in snapshot.documents) {
        val due = d.get("due").toNumber().toLong()
        val type = (d.getString("type") ?: "").lowercase()
        // The type match ignores case, and a missing type counts as non-EMI.
        if (type.contains("emi")) emi += due else non += due
    }
    setDueNonEmi(dueNonEmi, non)
    setEmiDue(emiDue, emi)
}
