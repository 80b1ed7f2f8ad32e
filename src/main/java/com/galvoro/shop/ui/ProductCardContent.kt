/*
 * Lays out a quick POS card's column from values the caller has already read, except the stock,
 * which is read from the product map here.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvoro.shop.utils.AppUtils

/**
 * The inside of a quick POS card: image (when there is one), name, price, stock and the count
 * already in the cart.
 */
@Composable
internal fun ColumnScope.ProductCardContent(
    product: Map<String, Any>,
    imageUrl: String?,
    name: String,
    qtyInCart: Int,
    price: Double
) {
    // Cards without a usable image URL skip the 80 dp image, so they come out shorter.
    if (!imageUrl.isNullOrBlank()) {
        AsyncImage(
            model = imageUrl,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxWidth().height(80.dp)
        )
    }
    Text(name, modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 8.dp), fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    // The price goes through AppUtils.roundToTwo before the taka sign is put in front.
    Text("৳${AppUtils.roundToTwo(price)}", modifier = Modifier.padding(horizontal = 8.dp), color = MaterialTheme.colorScheme.primary)
    // Stock goes through AppUtils.toNumber and toInt, the same reading ProductClickHandler uses to
    // cap the cart.
    Text("মজুদ: ${AppUtils.toNumber(product["stock"]).toInt()}", modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 8.dp), fontSize = 12.sp)
    // No badge is shown while the product is not in the cart.
    if (qtyInCart > 0) Badge(modifier = Modifier.padding(start = 8.dp, bottom = 8.dp)) { Text("$qtyInCart") }
}
