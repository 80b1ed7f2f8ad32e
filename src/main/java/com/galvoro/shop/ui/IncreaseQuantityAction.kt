/*
 * Captures a pid so a no-argument action can forward it to the increase callback.
 */
package com.galvoro.shop.ui

internal class IncreaseQuantityAction(
    private val onIncrease: (String) -> Unit,
    private val pid: String
) : () -> Unit {
    override fun invoke() {
        onIncrease(pid)
    }
}
