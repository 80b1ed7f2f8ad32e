/*
 * Renders one lazy-list row by putting the note at the index into a card and adding an 8 dp gap
 * after it. The card's delete action removes that note's document from the notes collection, and
 * only a successful delete shows a confirmation snackbar.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvoro.shop.utils.FirebaseUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class NoteListItemContent(
    private val items: List<NoteItem>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val note = items[index]

        // Remembered per note and scope, so recomposition keeps the same delete lambda until
        // either changes.
        NoteCard(note, remember(note, this.scope) {
            {
                // Deletes the note and confirms it with a snackbar
                FirebaseUtils.getShopCollection("notes")
                    .document(note.id)
                    .delete()
                    .addOnSuccessListener {
                        // this.scope is the class's coroutine scope, because the parameter named
                        // scope is the LazyItemScope.
                        this.scope.launch { snackbarHostState.showSnackbar("নোট মুছে ফেলা হয়েছে।") }
                    }
            }
        })
        Spacer(Modifier.height(8.dp))
    }
}
