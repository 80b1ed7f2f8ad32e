package com.galvoro.shop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** settings/billDesign: whether receipts show the logo, and their footer line. */
@Composable
fun BillDesignScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val ref = remember { FirebaseUtils.getShopCollection("settings").document("billDesign") }
    val showLogo = remember { mutableStateOf(true) }
    val footerText = remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        runCatching { ref.get().await() }.getOrNull()?.let {
            showLogo.value = it.getBoolean("showLogo") ?: true
            footerText.value = it.getString("footerText") ?: ""
        }
    }

    MenuScreenScaffold("রশিদ ডিজাইন (Bill)", onBack, snackbarHostState) {
        ListItem(headlineContent = { Text("লোগো") }, trailingContent = { Switch(showLogo.value, { showLogo.value = it }) })
        OutlinedTextField(footerText.value, { footerText.value = it }, Modifier.fillMaxWidth(), label = { Text("ফুটার") })
        Button(
            onClick = { scope.launch { saveMerged(ref, mapOf("showLogo" to showLogo.value, "footerText" to footerText.value), snackbarHostState) } },
            modifier = Modifier.fillMaxWidth()
        ) { Text("সেভ করুন") }
    }
}
