package com.galvoro.shop.ui

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles the states and scope so the summary DisposableEffect body can be handed over as a
 * one-argument function.
 */
internal class BusinessSummaryDisposableEffect(
    private val items: List<*>,
    private val stateA: MutableState<*>,
    private val countState: MutableIntState,
    private val stateB: MutableState<*>,
    private val scope: CoroutineScope,
    private val amount1: MutableLongState,
    private val amount2: MutableLongState,
    private val amount3: MutableLongState,
    private val amount4: MutableLongState,
    private val amount5: MutableLongState,
    private val amount6: MutableLongState,
    private val amount7: MutableLongState,
    private val amount8: MutableLongState,
    private val amount9: MutableLongState,
    private val amount10: MutableLongState,
    private val amount11: MutableLongState,
    private val amount12: MutableLongState,
    private val amount13: MutableLongState,
    private val amount14: MutableLongState,
    private val stateC: MutableState<*>
) : Function1<Any?, Any?> {
    /**
     * The argument must be a DisposableEffectScope. Any other value makes the cast throw
     * ClassCastException.
     */
    override fun invoke(effectScope: Any?): Any? {
        // Arguments keep constructor order and the result is passed back unchanged.
        return disposableSummaryEffect(
            items,
            stateA,
            countState,
            stateB,
            scope,
            amount1,
            amount2,
            amount3,
            amount4,
            amount5,
            amount6,
            amount7,
            amount8,
            amount9,
            amount10,
            amount11,
            amount12,
            amount13,
            amount14,
            stateC,
            effectScope as DisposableEffectScope
        )
    }
}
