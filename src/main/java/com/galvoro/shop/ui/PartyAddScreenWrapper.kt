package com.galvoro.shop.ui

import androidx.compose.runtime.Composable

/**
 * Composable wrapper for partyAddScreenContent
 */
class PartyAddScreenWrapper(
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
) {
    /**
     * Every argument is fixed when the wrapper is built.
     */
    @Composable
    operator fun invoke() = partyAddScreenContent(partyName, discount, interest, downpayment, emiMonths, extra, title, onNavigateBack, onSuccessCreated, requestCode, flags)
}

// No caller builds the wrapper: it shows the party form for its title ("EMI" or "") and reads
// no other argument.
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun partyAddScreenContent(
    partyName: String,
    discount: Double,
    interest: String,
    downpayment: Double,
    emiMonths: Double,
    extra: Double,
    title: String,
    onNavigateBack: () -> Unit,
    onSuccessCreated: ((String, String, Double, Double, Double, String) -> Unit)?,
    requestCode: Int,
    flags: Int
) = PartyAddScreen(type = title, onBack = onNavigateBack)
