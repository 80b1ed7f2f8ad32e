/*
 * Small informational screens for the More menu. Each is a MenuScreenScaffold with a title, a back
 * action and a few fixed rows.
 */
package com.galvoro.shop.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ListItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.galvoro.shop.R

// The More menu's information entries, each with what its menu row already says.

@Composable
fun SubscriptionScreen(onBack: () -> Unit) = MenuScreenScaffold("প্লাটিনাম সাবস্ক্রিপশন", onBack) {
    ListItem(headlineContent = { Text("প্লাটিনাম") }, trailingContent = { Text("Life Time") })
}

@Composable
fun DesktopWebScreen(onBack: () -> Unit) = MenuScreenScaffold("ডেস্কটপ ও\u09dfেব ভার্সন", onBack) {
    val context = LocalContext.current
    ListItem(headlineContent = { Text("web.pos.example") })
    // runCatching swallows the exception that startActivity throws when no app can open the link,
    // so the tap then does nothing.
    Button(
        onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://web.pos.example"))) } },
        modifier = Modifier.fillMaxWidth()
    ) { Text("খুলুন") }
}

@Composable
fun SupportScreen(onBack: () -> Unit) = MenuScreenScaffold("সাপোর্ট ও সাহায্য", onBack) {
    Text("সাহায্য প্রয়োজন হলে আমাদের সাথে যোগাযোগ করুন।")
}

@Composable
fun AboutScreen(onBack: () -> Unit) = MenuScreenScaffold("অ্যাপ তথ্য", onBack) {
    // The app name is read from string resources through the current context, so it follows the
    // app's resource configuration.
    ListItem(headlineContent = { Text(LocalContext.current.getString(R.string.app_name)) }, trailingContent = { Text("v1.2.5") })
}
