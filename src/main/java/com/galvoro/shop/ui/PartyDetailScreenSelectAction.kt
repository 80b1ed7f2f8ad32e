/*
 * Callable object, usable directly as a click handler, that records one installment choice in
 * shared Compose state holders and then opens the confirmation dialog.
 */
package com.galvoro.shop.ui

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Stores the chosen installment and opens the confirmation dialog.
 */
internal class PartyDetailScreenSelectAction(
    private val tid: String,
    private val sch: List<Map<String, Any>>,
    private val idx: Int,
    private val amt: Double,
    private val selTxId: MutableState<String>,
    private val selSchedule: MutableState<List<Map<String, Any>>>,
    private val selInstIdx: MutableIntState,
    private val selAmt: MutableDoubleState,
    private val showConfirmDialog: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The dialog flag is written last, after all four selection values, so everything the dialog
     * reads is already set when it opens.
     */
    override fun invoke() {
        selTxId.value = tid
        selSchedule.value = sch
        selInstIdx.intValue = idx
        selAmt.doubleValue = amt
        showConfirmDialog.value = true
    }
}
