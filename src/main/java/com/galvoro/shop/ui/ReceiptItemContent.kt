/*
 * Renders one selectable row of a receipt's item list, with the selection kept as a set of id
 * strings in shared state. Each row reads its map fields with fallbacks and tints its surface and
 * border by selection. A tap on the surface adds or removes the row's id.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvoro.shop.utils.AppUtils

class ReceiptItemContent(private val items: List<Map<String, Any>>, private val selectedItems: MutableState<Set<String>>) {
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) {
    val item = items[index]
    val itemId = item["id"]?.toString() ?: ""
    val itemName = item["nameSnapshot"]?.toString() ?: "Unknown"
    // A missing or non-numeric price reads as 0.0 and a missing quantity as 1, and the Number cast
    // accepts both Int and Double map values.
    val itemPrice = (item["sellPriceSnapshot"] as? Number)?.toDouble() ?: 0.0
    val itemQty = (item["quantity"] as? Number)?.toInt() ?: 1
    val isSelected = selectedItems.value.contains(itemId)
    val boxModifier = Modifier.fillMaxWidth().padding(vertical = 6.dp).clip(RoundedCornerShape(12.dp))
    // Keyed on isSelected and itemId so the lambda is rebuilt when selection flips, because a
    // stale closure would keep repeating the same add or remove.
    val onClick = remember(isSelected, itemId) { toggleSelection(isSelected, itemId, selectedItems) }
    val clickableModifier = boxModifier.clickable(onClick = onClick)
    val containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f) else MaterialTheme.colorScheme.surface
    val borderColor = if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant
    Surface(modifier = clickableModifier, color = containerColor, border = BorderStroke(1.dp, borderColor), content = ReceiptItemBody(isSelected, itemName, itemQty, itemPrice))
  }
}

/**
 * Captures the flag at creation, so for the set {a} and id a with isSelected true, a call assigns
 * an empty set. Assigning a new set is what lets state readers see the change.
 */
fun toggleSelection(isSelected: Boolean, itemId: String, selectedItems: MutableState<Set<String>>): () -> Unit =
    { selectedItems.value = if (isSelected) selectedItems.value - itemId else selectedItems.value + itemId }

/** A check box, the item's name with quantity × price, and the line total. */
fun ReceiptItemBody(isSelected: Boolean, name: String, qty: Int, price: Double): @Composable () -> Unit = {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null onCheckedChange makes the checkbox display-only, so taps are handled by the
        // surface.
        Checkbox(checked = isSelected, onCheckedChange = null)
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text(name, fontWeight = FontWeight.Bold)
            Text("$qty × ৳${AppUtils.formatPrice(price)}", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The line total multiplies qty by price, so 3 × 2.5 passes 7.5 to formatPrice.
        Text("৳${AppUtils.formatPrice(qty * price)}", fontWeight = FontWeight.Bold)
    }
}
