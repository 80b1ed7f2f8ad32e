/*
 * Turns a card tap into a cart change, capped by the product's stock.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.galvoro.shop.utils.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A tap on a quick POS card: one more in the cart while the stock allows, else the stock message.
 */
internal class ProductClickHandler(
    private val productId: String,
    private val product: Map<String, Any>,
    private val qtyInCart: Int,
    private val scope: CoroutineScope,
    private val cartQtyByProductId: SnapshotStateMap<String, Int>,
    private val snackbarHostState: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        val stock = AppUtils.toNumber(product["stock"]).toInt()
        // qtyInCart is the count captured when the handler was built. With stock 3, taps at 0, 1
        // and 2 in the cart each add one, and the next tap shows the message.
        if (qtyInCart < stock) {
            cartQtyByProductId[productId] = qtyInCart + 1
        } else {
            // Launched on scope so the tap handler returns at once.
            scope.launch { showStockSnackbar(snackbarHostState, stock) }
        }
    }
}
