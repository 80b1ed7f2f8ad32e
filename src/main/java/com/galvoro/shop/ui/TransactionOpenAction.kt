package com.galvoro.shop.ui

internal class TransactionOpenAction(
    private val tx: Map<String, Any?>,
    private val onOpenTransaction: (String, Boolean, Boolean) -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        // A missing id becomes "". With no stored flag, a sale counts as incomplete and every other
        // type as complete, as TransactionCard shows it; an absent held flag is false.
        val id = tx["id"]?.toString().orEmpty()
        val complete = tx["isComplete"] as? Boolean ?: (((tx["type"] as? String)?.lowercase() ?: "sale") != "sale")
        val held = tx["isHeld"] as? Boolean ?: false
        // A blank id means the click does nothing, so onOpenTransaction never receives an empty
        // id.
        if (id.isNotBlank()) {
                                onOpenTransaction(id, complete, held)
                            }
    }
}
