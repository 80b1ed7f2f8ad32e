/*
 * Shows a live list of accounts from the shop's "accounts" collection and lets the user pick one.
 * The caller owns three states: the chosen id, the chosen name, and whether the picker is visible.
 * A snapshot listener fills local state that drives a spinner or the list. A tap writes the chosen
 * account back to the caller's states and sets the visibility flag to false.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.utils.FirebaseUtils

@Composable
fun AccountPickerSheetContent(
    selectedAccountId: MutableState<String>,
    selectedAccountName: MutableState<String>,
    showAccountPicker: MutableState<Boolean>
) {
    // Each entry is a document's fields plus its document id under "id". Loading starts true, so
    // the spinner shows until the first snapshot arrives.
    var accountList by remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }

    // The Unit key attaches the listener once while this content stays composed. onDispose removes
    // it so later snapshots stop writing state after the picker leaves composition.
    DisposableEffect(Unit) {
        val listener = FirebaseUtils.getShopCollection("accounts")
            .addSnapshotListener { snapshot, _ ->
                // A failed listen ends the spinner, leaving the list empty.
                if (snapshot == null) isLoading = false
                snapshot?.let {
                    // A document with null data becomes an empty map, so it still appears as
                    // "Unknown" with balance 0.0 and an empty id.
                    accountList = it.documents.map { doc ->
                        doc.data?.plus("id" to doc.id) ?: emptyMap()
                    }
                    // ডিফল্ট অ্যাকাউন্ট সিলেক্ট করুন
                    if (selectedAccountId.value.isEmpty() && accountList.isNotEmpty()) {
                        // This runs only while no account is selected, so later snapshots never
                        // override a user's choice. For example, an empty id with two accounts
                        // selects the first document returned.
                        val first = accountList[0]
                        selectedAccountId.value = first["id"] as? String ?: ""
                        selectedAccountName.value = first["name"] as? String ?: ""
                    }
                    isLoading = false
                }
            }
        onDispose { listener.remove() }
    }

    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("অ্যাকাউন্ট নির্বাচন করুন", fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(modifier = Modifier.height(16.dp))

        if (isLoading) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
        } else {
            // The 400dp cap keeps a long list scrolling inside the panel.
            LazyColumn(modifier = Modifier.heightIn(max = 400.dp)) {
                items(accountList.size) { index ->
                    val account = accountList[index]
                    val name = account["name"] as? String ?: "Unknown"
                    val id = account["id"] as? String ?: ""
                    // Casting to Number accepts any stored numeric type. For example, a stored 150
                    // displays as "150.0".
                    val balance = (account["balance"] as? Number)?.toDouble() ?: 0.0

                    ListItem(
                        headlineContent = { Text(name) },
                        supportingContent = { Text(balance.toString()) },
                        leadingContent = { Icon(Icons.Default.AccountCircle, contentDescription = null) },
                        modifier = Modifier.clickable {
                            // Both states are written before the visibility flag is set to false.
                            selectedAccountId.value = id
                            selectedAccountName.value = name
                            showAccountPicker.value = false
                        }
                    )
                    HorizontalDivider()
                }
            }
        }
        Spacer(modifier = Modifier.height(32.dp))
    }
}
