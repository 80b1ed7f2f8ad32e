package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.utils.FirebaseUtils
import com.google.firebase.Timestamp
import java.util.Calendar

/**
 * Smart alerts: low or empty stock, customer dues and EMI instalments due within 3 days (the rules of
 * SaveTransaction's low-stock check and checkEmiAlerts), grouped by type, most urgent first.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsScreen(onBack: () -> Unit, onPartyClick: (String) -> Unit, onProductClick: (String) -> Unit, onReceiptClick: (String) -> Unit) {
    val sources = remember { List(3) { mutableStateOf<List<Map<String, Any>>>(emptyList()) } }
    val alerts = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    DisposableEffect(Unit) {
        fun show(i: Int, list: List<Map<String, Any>>) {
            sources[i].value = list
            alerts.value = sources.flatMap { it.value }.sortedWith(PriorityComparator())
        }
        val products = FirebaseUtils.getShopCollection("products").addSnapshotListener { s, _ ->
            show(0, s?.documents.orEmpty().mapNotNull { d ->
                val stock = d.get("stock").toNumber()
                if (stock > ((d.get("lowStock") as? Number)?.toDouble() ?: 5.0)) return@mapNotNull null
                mapOf("id" to d.id, "type" to "Stock", "priority" to if (stock <= 0) 1 else 2,
                    "title" to (d.getString("name") ?: ""), "message" to "স্টক: ${stock.toLong()}")
            })
        }
        val customers = FirebaseUtils.getShopCollection("customers").addSnapshotListener { s, _ ->
            show(1, s?.documents.orEmpty().mapNotNull { d ->
                val due = d.get("due").toNumber()
                if (due <= 0) null
                else mapOf("id" to d.id, "type" to "Due", "priority" to 3, "title" to (d.getString("name") ?: ""), "message" to "বাকি: ৳ $due")
            })
        }
        val emis = FirebaseUtils.getShopCollection("transactions").whereEqualTo("paymentType", "emi").addSnapshotListener { s, _ ->
            val threeDaysLater = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 3) }.time
            show(2, s?.documents.orEmpty().mapNotNull { d ->
                val next = (d.get("emiSchedule") as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
                    .firstOrNull { it["status"]?.toString() == "pending" }
                val dueDate = (next?.get("dueDate") as? Timestamp)?.toDate()
                if (dueDate == null || !dueDate.before(threeDaysLater)) null
                else mapOf("id" to d.id, "type" to "EMI", "priority" to 0, "title" to (d.getString("customerName") ?: ""),
                    "message" to "কিস্তি: ৳ ${next?.get("amount").toNumber()}")
            })
        }
        onDispose { products.remove(); customers.remove(); emis.remove() }
    }
    Scaffold(topBar = {
        TopAppBar(title = { Text("স্মার্ট অ্যালার্ট") }, navigationIcon = { NavigateBackIconButton(onBack) }, actions = {
            Surface(Modifier.padding(end = 12.dp), RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.error) { AlertCountLabel(alerts) }
        })
    }) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(16.dp)) {
            alerts.value.groupBy { it["type"] }.forEach { (type, items) ->
                item { AlertSectionItem(type, items) }
                items(items.size, key = ItemKey({ (it as Map<*, *>)["id"]!! }, items), contentType = ItemContentType({ null }, items)) { i ->
                    AlertListItem(i, items, onNavigateToParty = onPartyClick, onNavigateToProduct = onProductClick, onNavigateToTransaction = onReceiptClick)
                }
            }
        }
    }
}

/** One alert: its title and message on a card tinted by type. */
@Composable
fun NotificationItem(alert: Map<String, Any>, onClick: () -> Unit) {
    val color = when (alert["type"]) { "Stock" -> Color(0xFFF57C00); "Due" -> Color(0xFF1565C0); else -> Color(0xFFC62828) }
    Card(Modifier.fillMaxWidth().padding(bottom = 8.dp).clickable(onClick = onClick), colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.1f))) {
        Column(Modifier.padding(12.dp)) {
            Text(alert["title"].toString(), fontWeight = FontWeight.Bold, color = color)
            Text(alert["message"].toString(), fontSize = 12.sp)
        }
    }
}
