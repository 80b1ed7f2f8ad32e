/*
 * Renders one grid product as a clickable card, pulling id, name, price and image URL from the row
 * at index. The shared cart quantity map sets the card's look, with a nonzero count raising and
 * outlining it, and it is passed with the scope and snackbar host to the click handler.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyGridItemScope.QuickPOSProductItem(
    index: Int,
    items: List<Map<String, Any>>,
    cartQtyByProductId: SnapshotStateMap<String, Int>,
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState
) {
    // Indexing throws if index is outside items, so the caller must pass a valid grid position.
    val p = items[index]
    val productId = productIdOf(p)
    val productName = productNameOf(p)
    val productPrice = productPriceOf(p)
    val productImageUrl = productImageUrlOf(p)

    // A product missing from the cart map counts as quantity 0, which selects the flat, unbordered
    // look.
    val qtyInCart = cartQtyByProductId[productId] ?: 0

    // Keyed on qtyInCart, so any cart change for this product rebuilds the handler with the new
    // count; the map and snackbarHostState are not keys.
    val onClick = remember(productId, p, qtyInCart, scope) {
        ProductClickHandler(
            productId = productId,
            product = p,
            qtyInCart = qtyInCart,
            scope = scope,
            cartQtyByProductId = cartQtyByProductId,
            snackbarHostState = snackbarHostState
        )
    }

    // Products already in the cart are raised and outlined in the primary color
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick)
            .shadow(if (qtyInCart > 0) 4.dp else 1.dp, RoundedCornerShape(8.dp)),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = if (qtyInCart > 0) BorderStroke(1.dp, MaterialTheme.colorScheme.primary) else null
    ) {
        ProductCardContent(p, productImageUrl, productName, qtyInCart, productPrice)
    }
}
