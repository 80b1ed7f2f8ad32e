package com.galvoro.shop.ui

import androidx.compose.runtime.Composer

/**
 * Standalone Composable Lambda wrapper for partyAddScreenContent
 */
class PartyAddScreenLambda(
    private val partyName: String,
    private val discount: Double,
    private val interest: String,
    private val downpayment: Double,
    private val emiMonths: Double,
    private val extra: Double,
    private val title: String,
    private val onNavigateBack: () -> Unit,
    private val onSuccessCreated: ((String, String, Double, Double, Double, String) -> Unit)?,
    private val requestCode: Int,
    private val flags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Forwards the Composer and Int argument unchanged; every other argument is fixed when the
     * wrapper is built.
     */
    override fun invoke(p1: Composer, p2: Int) = partyAddScreenContent(partyName, discount, interest, downpayment, emiMonths, extra, title, onNavigateBack, onSuccessCreated, requestCode, flags, p1, p2)
}
