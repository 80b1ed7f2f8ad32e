/*
 * Puts the content drawn by CategoryFormContent inside a full-width card with rounded corners and
 * a soft shadow. The caller's name state, scope and snackbar host pass straight through to that
 * content.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Invoked from a lazy list item with its item scope. Name state, scope and snackbar host are shared
 * with the caller.
 */
class NewCategoryCard(
    val newCategoryName: MutableState<String>,
    val scope: CoroutineScope,
    val snackbarHostState: SnackbarHostState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The shadow and the Card use the same 16dp shape, so the shadow follows the corners. The
        // card's own elevation is 0dp, so only the modifier's 2dp translucent black shadow is
        // drawn.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(
                    elevation = 2.dp,
                    shape = RoundedCornerShape(16.dp),
                    spotColor = Color(0x1F000000)
                ),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
        ) {
            // A new CategoryFormContent is built on each recomposition. with() makes it the
            // receiver, so its invoke() supplies the card's content.
            with(CategoryFormContent(newCategoryName, scope, snackbarHostState)) { invoke() }
        }
    }
}
