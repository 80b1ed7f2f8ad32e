/*
 * Keeps a live list of the shop's notes and lets the user add one. A snapshot listener, registered
 * when the screen enters composition, replaces the whole notes list on every change, sorted by
 * createdAt with the newest first. Adding a note only writes to Firestore, and the new note
 * reaches the list through that same listener. NoteCard draws one note with its date and a delete
 * button.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.Query
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * createdAt is null when the field is missing or is not a Timestamp. That includes a freshly added
 * note whose server timestamp the local snapshot has not resolved yet.
 */
data class NoteItem(val id: String, val content: String, val createdAt: Timestamp?)

/** The shop's notes, newest first. */
@Composable
fun NotebookScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var notes by remember { mutableStateOf<List<NoteItem>>(emptyList()) }
    var newNote by remember { mutableStateOf("") }
    /**
     * Keyed on Unit, the effect registers the listener once per entry into composition. Its result
     * is built from the listener's registration. A null snapshot, which comes with an error,
     * leaves the last list on screen.
     */
    DisposableEffect(Unit) {
        ListenerDisposable(
            FirebaseUtils.getShopCollection("notes").orderBy("createdAt", Query.Direction.DESCENDING)
                .addSnapshotListener { snapshot, _ ->
                    if (snapshot != null) notes = snapshot.documents.map {
                        // A note with no content field shows as empty text.
                        NoteItem(it.id, it.getString("content") ?: "", it.get("createdAt") as? Timestamp)
                    }
                }
        )
    }

    Scaffold(
        topBar = { TopAppBar(title = { Text("পার্সোনাল নোটবুক") }, navigationIcon = { NavigationIconContent(onBack)() }) },
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(newNote, { newNote = it }, Modifier.weight(1f), label = { Text("নতুন নোট") })
                // The text is trimmed before saving, and createdAt is a server timestamp, so
                // ordering follows server time. The field clears and the snackbar shows as soon as
                // the add is issued, without waiting for the write to complete.
                IconButton(
                    enabled = newNote.isNotBlank(),
                    onClick = {
                        FirebaseUtils.getShopCollection("notes")
                            .add(mapOf("content" to newNote.trim(), "createdAt" to FieldValue.serverTimestamp()))
                        newNote = ""
                        scope.launch { NewNoteSnackbar(snackbarHostState)() }
                    }
                ) { Icon(Icons.Default.Add, "নোট যোগ করুন") }
            }
            LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp)) {
                // Keys are note document ids, which are unique within one collection, so each row
                // keeps its own state when notes are added above it or deleted.
                items(notes.size, key = NoteItemKeyAt({ it.id }, notes), contentType = ItemContentTypeAt({ null }, notes)) { i ->
                    NoteListItemContent(notes, scope, snackbarHostState)(this, i)
                }
            }
        }
    }
}

@Composable
fun NoteCard(note: NoteItem, onDelete: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(note.content)
                // A note without a resolved createdAt shows no date line.
                note.createdAt?.let {
                    Text(
                        SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.getDefault()).format(it.toDate()),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, "মুছুন") }
        }
    }
}
