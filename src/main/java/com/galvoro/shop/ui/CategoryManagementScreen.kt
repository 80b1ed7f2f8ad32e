package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvoro.shop.utils.FirebaseUtils
import com.google.firebase.firestore.Query

/** A product category as stored in the shop's "categories" collection. */
data class Category(val id: String, val name: String)

/** Adds and deletes the categories that the add-item form and the inventory filter offer. */
@Composable
fun CategoryManagementScreen(onBack: () -> Unit) {
    val newCategoryName = remember { mutableStateOf("") }
    var categories by remember { mutableStateOf<List<Category>>(emptyList()) }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }

    DisposableEffect(Unit) {
        ListenerDisposable(
            FirebaseUtils.getShopCollection("categories").orderBy("createdAt", Query.Direction.DESCENDING)
                .addSnapshotListener { snapshot, _ ->
                    if (snapshot != null) categories = snapshot.documents.map { Category(it.id, it.getString("name") ?: "") }
                }
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("ক্যাটাগরি ম্যানেজ") }, navigationIcon = { CategoryManagementNavIcon(onBack)() }) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        LazyColumn(Modifier.padding(padding), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { NewCategoryCard(newCategoryName, scope, snackbarHostState)(this) }
            items(categories, key = { it.id }) { category ->
                Card(Modifier.fillMaxWidth()) {
                    Row(Modifier.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(category.name, Modifier.weight(1f))
                        IconButton(onClick = DeleteCategoryAction(scope, category, snackbarHostState)) { Icon(Icons.Default.Delete, null) }
                    }
                }
            }
        }
    }
}
