package com.galvoro.shop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.galvoro.shop.workers.ImageSyncWorker
import kotlinx.coroutines.launch
import java.util.UUID

/** Data synchronisation: Firestore syncs on its own; "sync now" uploads the waiting images (ImageSyncWorker). */
@Composable
fun BackupScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var workId by remember { mutableStateOf<UUID?>(null) }
    val state = workId?.let { id ->
        remember(id) { WorkManager.getInstance(context).getWorkInfoByIdFlow(id) }.collectAsState(null).value?.state
    }

    MenuScreenScaffold("ডেটা সিনক্রোনাইজেশন", onBack, snackbarHostState) {
        ListItem(headlineContent = { Text("স্ট্যাটাস") }, trailingContent = { Text(state?.name ?: "On") })
        Button(
            onClick = {
                try {
                    val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                    val request = OneTimeWorkRequest.Builder(ImageSyncWorker::class.java).setConstraints(constraints).build()
                    WorkManager.getInstance(context).enqueue(request)
                    workId = request.id
                } catch (e: Exception) {
                    scope.launch { snackbarHostState.showSnackbar("ত্রুটি: ${e.message}") }
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("এখনই সিঙ্ক করুন") }
    }
}
