package com.galvoro.shop.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Opens the camera scanner of zxing-android-embedded once it is shown. A scanned code goes to
 * onCodeScanned; a cancelled scan calls nothing, so the caller's sheet stays until closed.
 */
@Composable
fun BarcodeScanner(onCodeScanned: (String) -> Unit) {
    val launcher = rememberLauncherForActivityResult(ScanContract()) { result -> result.contents?.let(onCodeScanned) }
    LaunchedEffect(Unit) { launcher.launch(ScanOptions()) }
}
