/*
 * Draws a section header from the group's key and item count.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
fun LazyItemScope.AlertSectionItem(
    type: Any?,
    items: List<Map<String, Any>>,
) {
    // A null type shows as "null".
    SectionHeader(type.toString(), items.size)
}
