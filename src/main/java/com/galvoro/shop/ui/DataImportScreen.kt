/*
 * Lets the user back up the shop's Firestore collections to a JSON file they pick, and restore
 * them from such a file. Each button opens a system file picker. The picked file goes to run,
 * which sets busy so both buttons are disabled, then runs exportShop or importShop in a coroutine.
 * Export gathers every listed collection, plus each transaction's items subcollection, into one
 * object keyed by collection path. Import walks those path keys back to collection references and
 * writes each document. toJson and fromJson convert field values each way.
 */
package com.galvoro.shop.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.galvoro.shop.utils.FirebaseUtils
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/** The shop's collections, with each transaction's items, as one JSON file: {collection path: {doc id: fields}}. */
private val backupCollections = listOf(
    "transactions", "products", "customers", "suppliers", "expenses", "accounts", "categories", "staff",
    "shopdata", "settings", "notes"
)

@Composable
fun DataImportScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val busy = remember { mutableStateOf(false) }
    // Runs one export or import on the picked file and tells the outcome; a cancelled pick does nothing.
    fun run(uri: Uri?, done: String, work: suspend (Context, Uri) -> Unit) {
        if (uri == null) return
        busy.value = true
        scope.launch {
            // runCatching also catches exceptions such as the `!!` failures in exportShop and
            // importShop, so busy is always cleared and the error text is shown.
            val result = runCatching { work(context, uri) }
            // Cleared before showSnackbar, which suspends until the snackbar is dismissed, so the
            // buttons come back at once.
            busy.value = false
            snackbarHostState.showSnackbar(result.exceptionOrNull()?.let { "ত্রুটি: ${it.message}" } ?: done)
        }
    }
    // CreateDocument hands back a null Uri when the user cancels, and run then returns without
    // doing anything.
    val exporter = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) {
        run(it, "ব্যাকআপ সেভ হয়েছে", ::exportShop)
    }
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        run(it, "ডেটা ইম্পোর্ট হয়েছে", ::importShop)
    }

    MenuScreenScaffold("ডেটা ব্যাকআপ/ইম্পোর্ট", onBack, snackbarHostState) {
        Button(onClick = { exporter.launch("shop-backup.json") }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
            Text("ব্যাকআপ ফাইল তৈরি করুন")
        }
        OutlinedButton(onClick = { importer.launch(arrayOf("application/json")) }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
            Text("ফাইল থেকে ইম্পোর্ট করুন")
        }
    }
}

private suspend fun exportShop(context: Context, uri: Uri) {
    val root = JSONObject()
    suspend fun dump(path: String, collection: CollectionReference) {
        val docs = JSONObject()
        // Each collection is read in full with one get.
        for (doc in collection.get().await()) {
            docs.put(doc.id, toJson(doc.data))
            // Nested items become their own key in root, such as "transactions/abc/items". Their
            // path is not "transactions", so the recursion stops there.
            if (path == "transactions") dump("transactions/${doc.id}/items", doc.reference.collection("items"))
        }
        root.put(path, docs)
    }
    for (name in backupCollections) dump(name, FirebaseUtils.getShopCollection(name))
    withContext(Dispatchers.IO) {
        // Runs only after every collection has been read, so if a read fails nothing is written
        // into the file.
        context.contentResolver.openOutputStream(uri)!!.use { it.write(root.toString().toByteArray()) }
    }
}

private suspend fun importShop(context: Context, uri: Uri) {
    val root = withContext(Dispatchers.IO) {
        JSONObject(context.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() })
    }
    // The path keys are handled in whatever order the file's object gives them.
    for (path in root.keys()) {
        val parts = path.split("/")
        var collection = FirebaseUtils.getShopCollection(parts[0])
        // For example, "transactions/abc/items" splits into [transactions, abc, items], and i = 1
        // yields document("abc").collection("items").
        for (i in 1 until parts.size step 2) collection = collection.document(parts[i]).collection(parts[i + 1])
        val docs = root.getJSONObject(path)
        for (id in docs.keys()) {
            // set replaces each document with the file's fields under its exported id. Documents
            // that are not in the file are left alone.
            @Suppress("UNCHECKED_CAST")
            collection.document(id).set(fromJson(docs.getJSONObject(id)) as Map<String, Any?>).await()
        }
    }
}

// Timestamps are written as {"_ts": millis}; whole numbers are read back as Long, as Firestore keeps them.
private fun toJson(v: Any?): Any = when (v) {
    // Any other value, such as a string, number or boolean, goes through unchanged.
    null -> JSONObject.NULL
    is Timestamp -> JSONObject().put("_ts", v.toDate().time)
    is Map<*, *> -> JSONObject().apply { v.forEach { (k, x) -> put(k.toString(), toJson(x)) } }
    is List<*> -> JSONArray(v.map(::toJson))
    else -> v
}

private fun fromJson(v: Any?): Any? = when (v) {
    // Any object whose only key is "_ts" comes back as a Timestamp. A JSONArray becomes a List and
    // every other object becomes a Map, so nested values are rebuilt recursively.
    JSONObject.NULL -> null
    is JSONObject ->
        if (v.length() == 1 && v.has("_ts")) Timestamp(Date(v.getLong("_ts")))
        else v.keys().asSequence().associateWith { fromJson(v.get(it)) }
    is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
    is Int -> v.toLong()
    else -> v
}
