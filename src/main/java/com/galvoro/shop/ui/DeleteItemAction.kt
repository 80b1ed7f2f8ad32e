/*
 * Captures a pid so a no-argument action can forward it to the delete callback.
 */
package com.galvoro.shop.ui

internal class DeleteItemAction(
    private val onDelete: (String) -> Unit,
    private val pid: String
) : () -> Unit {
    override fun invoke() {
        onDelete(pid)
    }
}
