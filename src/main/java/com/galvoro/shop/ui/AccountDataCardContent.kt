/*
 * Draws the body of the account-data card: a small error-coloured warning, then two full-width
 * destructive buttons, one outlined and one filled. Neither button resets or deletes anything.
 * Each only writes an action key into actionToPerform and opens the re-authentication dialog
 * through showReauthDialog, and reauthAndPerformAction does the work later. The keys "reset" and
 * "delete" are the values that reauthAndPerformAction and ReauthButtonLabel compare against, so
 * renaming one here means changing those checks too.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.AccountDataCardContent(
    actionToPerform: MutableState<String>,
    showReauthDialog: MutableState<Boolean>,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text(
            text = "এই অ্যাকশনগুলো সাবধানে ব্যবহার করুন। একবার ডাটা মুছে ফেলে আর ফিরে পাওয়া যাবে না।",
            color = MaterialTheme.colorScheme.error,
            fontSize = 12.sp,
            lineHeight = 18.sp,
        )
        Spacer(Modifier.height(16.dp))
        // The key is written before the dialog is shown, so the dialog and its label already see
        // the chosen action when they first read it.
        OutlinedButton(
            onClick = { actionToPerform.value = "reset"; showReauthDialog.value = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.error),
        ) { Text("Reset All Shop Data") }
        Spacer(Modifier.height(12.dp))
        // reauthAndPerformAction checks only for "reset", so "delete" reaches its else branch, as
        // would any other value.
        Button(
            onClick = { actionToPerform.value = "delete"; showReauthDialog.value = true },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error, contentColor = Color.White),
        ) { Text("Delete Account Forever") }
    }
}
