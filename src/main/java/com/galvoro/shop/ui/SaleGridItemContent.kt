/*
 * Renders one product cell of a lazy sale grid for a given index, reading the product's id, its
 * stock and the cart quantity stored under that id. It builds decrement, increment and add
 * callbacks and passes them to ProductGridItem. Increment and add both call changeQty with +1 only
 * while the captured quantity is below stock; otherwise each launches a snackbar in the shared
 * scope. The cart, product list, updating flag and transaction id are shared states handed to
 * these helpers.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.galvoro.shop.auth.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SaleGridItemContent(
    private val items: List<Map<String, Any?>>,
    private val scope: CoroutineScope,
    private val authRepository: AuthRepository,
    private val cart: MutableState<Map<String, Int>>,
    private val products: MutableState<List<Map<String, Any?>>>,
    private val snackbarHostState: SnackbarHostState,
    private val isUpdatingCart: MutableState<Boolean>,
    private val transactionId: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        val product = items[index]
        val id = (product["id"] ?: "").toString()
        // Missing or non-numeric stock counts as 0, so with qty of 0 or more the increment and add
        // actions always take the snackbar branch.
        val stock = ((product["stock"] as? Number)?.toInt() ?: 0)
        // A product absent from the cart has quantity 0.
        val qty = cart.value[id] ?: 0
        val onDec = decrementAction(id, scope, products, cart, snackbarHostState, isUpdatingCart, transactionId, authRepository)
        // The stock check runs when the action fires, against the values captured at composition.
        val onInc: () -> Unit = {
            if (qty < stock) {
                changeQty(scope, products, cart, snackbarHostState, isUpdatingCart, transactionId, authRepository, id, +1)
            } else {
                scope.launch { showStockMessage(snackbarHostState) }
            }
        }
        val onAdd: () -> Unit = {
            if (qty < stock) {
                changeQty(scope, products, cart, snackbarHostState, isUpdatingCart, transactionId, authRepository, id, +1)
            } else {
                scope.launch { snackbarHostState.showSnackbar("দুঃখিত, পর্যাপ্ত স্টক নেই") }
            }
        }
        ProductGridItem(product, qty, onDec, onInc, onAdd)
    }
}
