/*
 * Renders the footer item of the transaction list that requests more transactions. While
 * loadingMore is true it shows a spinner. Otherwise it shows a button whose tap calls
 * loadTransactions with isRefresh = false and passes along every shared state holder, so that
 * function can update the list, lastDocument and the flags. The caller owns all of these
 * MutableStates. This class reads only loadingMore itself.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.firebase.firestore.DocumentSnapshot
import kotlinx.coroutines.CoroutineScope

/**
 * hasMore, loading, lastDocument and transactions are never read here; they are only passed to
 * loadTransactions.
 */
internal class TransactionLoadMoreItem(
    private val scope: CoroutineScope,
    private val loadingMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val lastDocument: MutableState<DocumentSnapshot?>,
    private val transactions: MutableState<List<Map<String, Any?>>>,
    private val hasMore: MutableState<Boolean>,
    private val loadMoreLabel: @Composable RowScope.() -> Unit,
) {
    /**
     * Declared as an extension on LazyItemScope, so it can be called only inside a lazy list item
     * block, for example item { with(loadMoreItem) { invoke() } }.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(
                        modifier = Modifier.fillMaxWidth().padding(16.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The button exists only while loadingMore is false, so a tap can reach
                        // loadTransactions only when no load-more is flagged as running.
                        if (loadingMore.value) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        } else {
                            // Whether this footer is shown at all is decided by the caller. The
                            // button's content slot is the caller's loadMoreLabel.
                            TextButton(
                                onClick = {
                                    loadTransactions(
                                        loading = loading,
                                        loadingMore = loadingMore,
                                        lastDocument = lastDocument,
                                        scope = scope,
                                        transactions = transactions,
                                        hasMore = hasMore,
                                        isRefresh = false
                                    )
                                },
                                content = loadMoreLabel
                            )
                        }
                    }
    }
}
