/*
 * Reads one product document once per productId and shows its fields as label and value rows. A
 * LaunchedEffect stores the snapshot, or null when the id is blank, the document is missing or the
 * read throws, and then clears loading. The Scaffold body picks a spinner, a not-found message or
 * the details from those two states. The button at the end hands productId to onPurchase.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.galvoro.shop.utils.FirebaseUtils
import com.google.firebase.firestore.DocumentSnapshot

/** One product's figures, read cache first; the button opens the product's edit form. */
@Composable
fun ProductDetailScreen(productId: String, onBack: () -> Unit, onPurchase: (String) -> Unit) {
    // Null means either still loading or not found; loading tells the two apart.
    var product by remember { mutableStateOf<DocumentSnapshot?>(null) }
    var loading by remember { mutableStateOf(true) }
    LaunchedEffect(productId) {
        product = try {
            if (productId.isBlank()) null
            else fetchProductSnapshot(FirebaseUtils.getShopCollection("products").document(productId)).takeIf { it.exists() }
        } catch (e: Exception) {
            null
        }
        // loading is never set back to true, so after a productId change the previous product
        // stays shown until the new read ends.
        loading = false
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("পণ্যের বিবরণ") },
                navigationIcon = { NavigateBackButton(onBack)() }
            )
        }
    ) { padding ->
        val doc = product
        if (doc == null) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                if (loading) CircularProgressIndicator() else Text("পণ্য পাওয়া যায়নি")
            }
            // Ends only the content lambda, so the detail column below is never built without a
            // document.
            return@Scaffold
        }
        // The same key fallbacks as the edit form
        fun value(vararg keys: String) = keys.firstNotNullOfOrNull { doc.get(it) }?.toString() ?: ""
        Column(Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // value returns the first key whose field is non-null, as text, or "" if none is. A
            // document with only "image" still shows its picture.
            val image = value("imageProduct", "image", "imageUrl")
            if (image.isNotBlank()) {
                AsyncImage(model = image, contentDescription = null, modifier = Modifier.size(120.dp).clip(RoundedCornerShape(12.dp)))
            }
            Text(value("name"), fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // Missing fields give empty text, so a price row then shows just the taka sign. The
            // stock row joins stock and unit with a space.
            listOf(
                "বিক্রয়মূল্য" to "৳${value("sellPrice", "sellprice")}",
                "ক্রয়মূল্য" to "৳${value("buyPrice", "buyprice")}",
                "স্টক" to "${value("stock", "stockProduct", "qty")} ${value("unit")}",
                "লো স্টক সীমা" to value("lowStock"),
                "ক্যাটাগরি" to value("category"),
                "বারকোড" to value("barcode")
            ).forEach { (label, text) ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(text, fontWeight = FontWeight.Medium)
                }
            }
            // Only the id is passed on, not the loaded snapshot.
            Button(onClick = { onPurchase(productId) }, modifier = Modifier.fillMaxWidth()) { Text("ক্রয় / এডিট") }
        }
    }
}
