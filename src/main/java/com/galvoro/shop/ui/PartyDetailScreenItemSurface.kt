package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Bordered card that shows the party's details.
 */
internal class PartyDetailScreenItemSurface(
    private val img: String,
    private val nm: String,
    private val ph: String,
    private val adr: String,
    private val dueAmount: Double,
) {
    /**
     * Being an extension on LazyItemScope, this can only be called from inside a lazy list item.
     * The thin border uses the outline variant colour at half opacity.
     */
    @Composable
    fun LazyItemScope.Content() {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        ) {
            PartyDetailScreenSurfaceContent(img = img, nm = nm, ph = ph, adr = adr, dueAmount = dueAmount)
        }
    }
}
