/*
 * Builds the bordered card that shows one party in a lazy list. The class holds the party's
 * fields, and its Content wraps them in a rounded Surface with a faint outline.
 * PartyDetailScreenSurfaceContent then lays out, left to right, an optional round photo, a text
 * column and the due amount. A blank image, phone or address string drops that element instead of
 * leaving an empty gap.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * Bordered card that shows the party's details.
 */
internal class PartyDetailScreenItemSurface(
    private val img: String,
    private val name: String,
    private val phone: String,
    private val address: String,
    private val dueAmount: Double,
) {
    /**
     * Content is an extension on LazyItemScope, so it can only be called from inside a lazy list
     * item block, although the receiver itself is not used here.
     */
    @Composable
    fun LazyItemScope.Content() {
        // The outline is outlineVariant at half alpha and 0.5 dp wide, so the card border stays
        // faint against the surface colour.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
        ) {
            PartyDetailScreenSurfaceContent(img = img, name = name, phone = phone, address = address, dueAmount = dueAmount)
        }
    }
}

// Photo, name, phone, address and the due in red.
@Composable
internal fun PartyDetailScreenSurfaceContent(img: String, name: String, phone: String, address: String, dueAmount: Double) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // isNotBlank also rejects a string of only spaces, so both the image and its spacer are
        // skipped and the text starts right at the 12 dp padding.
        if (img.isNotBlank()) {
            AsyncImage(model = img, contentDescription = null, modifier = Modifier.size(56.dp).clip(CircleShape))
            Spacer(Modifier.width(10.dp))
        }
        // weight(1f) gives this column all the width left after the photo and the due text, which
        // pins the amount to the right edge and makes long names wrap inside the column.
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            if (phone.isNotBlank()) Text(phone, fontSize = 12.sp, color = Color.Gray)
            if (address.isNotBlank()) Text(address, fontSize = 12.sp, color = Color.Gray)
        }
        // toInt cuts off the fraction toward zero, so 1250.75 shows as 1250 and -3.9 as -3.
        Text("৳${dueAmount.toInt()}", fontWeight = FontWeight.Black, fontSize = 16.sp, color = Color(0xFFD32F2F))
    }
}
