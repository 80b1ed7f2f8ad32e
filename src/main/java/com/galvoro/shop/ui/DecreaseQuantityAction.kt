/*
 * Captures a pid so a no-argument action can forward it to the decrease callback.
 */
package com.galvoro.shop.ui

internal class DecreaseQuantityAction(
    private val onDecrease: (String) -> Unit,
    private val pid: String
) : () -> Unit {
    override fun invoke() {
        onDecrease(pid)
    }
}
