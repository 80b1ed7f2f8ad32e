/*
 * Renders one row of a lazy accounts list by casting the entry at the given index of the shared
 * item list to BankAccount and showing it in an AccountCard with an 8 dp gap below. The card's
 * action deletes that account through deleteBankAccount, which reports through the held scope and
 * snackbar host state.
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
import kotlinx.coroutines.CoroutineScope

/**
 * Row content of the accounts list: an account card followed by a spacer.
 */
internal class AccountListItem(
    private val items: List<Any?>,
    private val scope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) {

    @Composable
    fun LazyItemScope.Item(index: Int) {
        // The cast throws ClassCastException if the entry is not a BankAccount.
        val account = items[index] as BankAccount
        // Keyed on account and scope, so the delete lambda is rebuilt only when either changes.
        val onAction = remember(account, scope) {
            {
                deleteBankAccount(
                    account,
                    scope,
                    snackbarHostState
                )
            }
        }

        AccountCard(account, onAction)
        Spacer(Modifier.height(8.dp))
    }

}
