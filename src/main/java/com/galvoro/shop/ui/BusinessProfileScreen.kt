package com.galvoro.shop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** The shop's name, phone, address and logo (shopdata/default), which the receipts print. */
@Composable
fun BusinessProfileScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val ref = remember { FirebaseUtils.getShopCollection("shopdata").document("default") }
    val fields = remember { listOf("name", "phone", "address", "logoBase64").associateWith { mutableStateOf("") } }
    LaunchedEffect(Unit) {
        runCatching { ref.get().await() }.getOrNull()?.let { doc -> fields.forEach { (k, v) -> v.value = doc.getString(k) ?: "" } }
    }

    MenuScreenScaffold("ব্যবসার প্রোফাইল", onBack, snackbarHostState) {
        PhotoPicker(fields.getValue("logoBase64"), snackbarHostState, Modifier.align(Alignment.CenterHorizontally))
        listOf("name" to "দোকানের নাম", "phone" to "ফোন", "address" to "ঠিকানা").forEach { (key, label) ->
            val state = fields.getValue(key)
            OutlinedTextField(state.value, { state.value = it }, Modifier.fillMaxWidth(), label = { Text(label) })
        }
        Button(
            onClick = { scope.launch { saveMerged(ref, fields.mapValues { it.value.value.trim() }, snackbarHostState) } },
            modifier = Modifier.fillMaxWidth()
        ) { Text("সেভ করুন") }
    }
}
