/*
 * Keeps the shop's customers and suppliers on screen and lets the user narrow them by kind and by
 * text. Two snapshot listeners refill the two lists on every change; each is tied to a
 * DisposableEffect for as long as the screen is shown. The customer listener also passes its
 * snapshot to sumDues, which sets the counters behind the header total. Each recomposition picks a
 * list by the filter chip, filters it by the query and renders rows through PartyItemContent.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.utils.FirebaseUtils

// The party book: customers and suppliers with their dues, a filter by kind and a search.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PartyScreen(
    initialFilter: String?,
    onNavigateDashboard: () -> Unit,
    onNavigateTransactions: () -> Unit,
    onNavigateInventory: () -> Unit,
    onNavigateMore: () -> Unit,
    onNavigateAddParty: () -> Unit,
    onNavigatePartyDetail: (String, String) -> Unit
) {
    var customers by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    var suppliers by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    // The default shows both lists. Any string other than the two kind labels also falls to the
    // else branch, which shows both.
    var selectedFilter by remember { mutableStateOf(initialFilter ?: "সব") }
    var query by remember { mutableStateOf("") }
    // Written only by sumDues from customer snapshots, so supplier documents never add to the
    // header total.
    val dueNonEmi = remember { mutableLongStateOf(0L) }
    val emiDue = remember { mutableLongStateOf(0L) }

    // remember reads initialFilter only once. This effect reapplies a later non-null value, while
    // null keeps the chip the user picked.
    LaunchedEffect(initialFilter) {
        if (initialFilter != null) selectedFilter = initialFilter
    }

    // The type comes from the collection, since party detail and payments read the party there.
    DisposableEffect(Unit) {
        PartyListenerDisposable(FirebaseUtils.getShopCollection("customers").addSnapshotListener { snap, _ ->
            if (snap != null) {
                // Map plus replaces equal keys, so a stored "id" or "type" field is overwritten by
                // the document id and the kind.
                customers = snap.documents.map { it.data.orEmpty() + ("id" to it.id) + ("type" to "customer") }
                // Runs only for non-null snapshots, so a listener error leaves the last lists and
                // totals in place.
                sumDues(snap, dueNonEmi, emiDue)
            }
        })
    }
    DisposableEffect(Unit) {
        PartyListenerDisposable(FirebaseUtils.getShopCollection("suppliers").addSnapshotListener { snap, _ ->
            if (snap != null) suppliers = snap.documents.map { it.data.orEmpty() + ("id" to it.id) + ("type" to "supplier") }
        })
    }

    // Trimmed and lowercased once per recomposition. A blank query keeps every party, and " 017 "
    // matches any party whose name or phone contains "017".
    val q = query.trim().lowercase()
    // Name and phone are joined with a space and missing ones count as empty, so one query can
    // match either field.
    val parties = when (selectedFilter) {
        "গ্রাহক" -> customers
        "সরবরাহকারী" -> suppliers
        else -> customers + suppliers
    }.filter { q.isEmpty() || "${it["name"] ?: ""} ${it["phone"] ?: ""}".lowercase().contains(q) }

    // The Party tab gets an empty lambda because this screen is already that tab.
    Scaffold(
        topBar = { TopAppBar(title = { Text("পার্টি") }) },
        bottomBar = { AppBottomBar(AppBottomTab.Party, onNavigateToHome = onNavigateDashboard, onNavigateToTransactions = onNavigateTransactions, onNavigateToParty = {}, onNavigateToInventory = onNavigateInventory, onNavigateToMore = onNavigateMore) },
        floatingActionButton = {
            FloatingActionButton(onClick = onNavigateAddParty) { Icon(Icons.Default.PersonAdd, null) }
        }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = { Text("পার্টি খুঁজুন") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp)
            )
            Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These labels must equal the strings in the when above. The tapped label becomes
                // selectedFilter, and the matching chip is painted primary.
                listOf("সব", "গ্রাহক", "সরবরাহকারী").forEach { f ->
                    Surface(
                        onClick = { selectedFilter = f },
                        shape = RoundedCornerShape(50),
                        color = if (selectedFilter == f) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
                    ) { PartyFilterLabel(f)() }
                }
            }
            // The sum of the two Long counters is printed as is, without AppUtils.formatPrice.
            Text(
                "মোট পাওনা: ৳${dueNonEmi.longValue + emiDue.longValue}",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The large bottom padding keeps space under the last row, where the floating add
            // button sits.
            LazyColumn(
                contentPadding = PaddingValues(16.dp, 4.dp, 16.dp, 88.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(parties.size) { i -> PartyItemContent(parties, onNavigatePartyDetail)(this, i) }
            }
        }
    }
}
