package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

/** Money accounts (cash, bank, mobile): live list with balances, add one, delete one. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountsManagementScreen(onBack: () -> Unit) {
    val accounts = remember { mutableStateOf<List<BankAccount>>(emptyList()) }
    val loading = remember { mutableStateOf(false) }
    val showAddDialog = remember { mutableStateOf(false) }
    val newName = remember { mutableStateOf("") }
    val newBalance = remember { mutableStateOf("") }
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()

    DisposableEffect(Unit) {
        val reg = FirebaseUtils.getShopCollection("accounts").addSnapshotListener { snap, _ ->
            accounts.value = snap?.documents?.map { doc ->
                BankAccount(doc.id, doc.getString("name") ?: "", (doc.get("balance") as? Number)?.toDouble() ?: 0.0)
            }.orEmpty()
        }
        ListenerDisposable(reg)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("অ্যাকাউন্ট ম্যানেজমেন্ট", fontWeight = FontWeight.Bold) },
                navigationIcon = { NavigateBackButton(onBack)() }
            )
        },
        snackbarHost = { SnackbarHost(snackbar) },
        floatingActionButton = {
            FloatingActionButton(onClick = { showAddDialog.value = true }) { Icon(Icons.Default.Add, "নতুন অ্যাকাউন্ট") }
        }
    ) { padding ->
        val list = accounts.value
        LazyColumn(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            items(
                list.size,
                key = AccountItemKey({ (it as BankAccount).id }, list),
                contentType = AccountItemContentType({ "account" }, list)
            ) { i -> with(AccountListItem(list, scope, snackbar)) { Item(i) } }
        }
    }

    if (showAddDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            title = { Text("নতুন অ্যাকাউন্ট") },
            text = {
                Column {
                    OutlinedTextField(newName.value, { newName.value = it }, label = { Text("অ্যাকাউন্টের নাম") }, singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        newBalance.value, { newBalance.value = it }, label = { Text("প্রারম্ভিক ব্যালেন্স") }, singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
            },
            confirmButton = {
                TextButton(enabled = !loading.value, onClick = {
                    if (newName.value.isBlank()) {
                        scope.launch { showNameRequired(snackbar) }
                    } else {
                        val name = newName.value
                        val initBal = newBalance.value.toDoubleOrNull() ?: 0.0
                        loading.value = true
                        showAddDialog.value = false
                        newName.value = ""; newBalance.value = ""
                        scope.launch { addAccount(snackbar, name, initBal, scope, loading) }
                    }
                }) { Text("যোগ করুন") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog.value = false }) { Text("বাতিল") } }
        )
    }
}

/** One account row: name, balance and its action (delete). */
@Composable
fun AccountCard(account: BankAccount, onAction: () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(MaterialTheme.colorScheme.surfaceVariant)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.AccountBalanceWallet, null, tint = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(account.name, fontWeight = FontWeight.Bold)
                Text("৳${"%.2f".format(account.balance)}", color = MaterialTheme.colorScheme.primary)
            }
            IconButton(onClick = onAction) { Icon(Icons.Default.Delete, "মুছুন", tint = MaterialTheme.colorScheme.error) }
        }
    }
}

/** Deletes the account and reports the outcome, in the manner of addAccount. */
fun deleteBankAccount(account: BankAccount, scope: CoroutineScope, snackbarHostState: SnackbarHostState) {
    scope.launch {
        try {
            FirebaseUtils.getShopCollection("accounts").document(account.id).delete().await()
            snackbarHostState.showSnackbar("${account.name} মুছে ফেলা হয়েছে")
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("ত্রুটি: ${e.message}")
        }
    }
}
