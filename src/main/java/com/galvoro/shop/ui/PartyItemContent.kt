/*
 * Renders one lazy-list row by reading the item at index as a party map and passing its id and
 * type to onPartyClick on tap.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Row content for one party in the lazy list.
class PartyItemContent(
    val items: List<Any?>,
    val onPartyClick: (String, String) -> Unit
)

@Composable
operator fun PartyItemContent.invoke(scope: LazyItemScope, index: Int) {
    @Suppress("UNCHECKED_CAST")
    val p = items[index] as Map<String, Any>
    ModernPartyItem(p) { 
        // A missing id gives an empty string, and a missing type falls back to customer.
        val id = p["id"]?.toString() ?: ""
        val type = p["type"]?.toString() ?: "customer"
        onPartyClick(id, type) 
    }
}
