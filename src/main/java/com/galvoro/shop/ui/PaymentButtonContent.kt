/*
 * Renders the confirm button, which launches confirmPayment in the given coroutine scope with the
 * party identity and the shared dialog, loading and selection states that it reads and updates.
 */
package com.galvoro.shop.ui

import androidx.compose.material3.Button
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun PaymentButtonContent(
    scope: CoroutineScope,
    partyType: String,
    partyId: String,
    snackState: SnackbarHostState,
    showConfirmDialog: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    selTxId: MutableState<String>,
    selSchedule: MutableState<List<Map<String, Any?>>>,
    selInstIdx: MutableIntState,
    selAmt: MutableDoubleState
) {
    // Rebuilt only when the scope or party changes; the state holders' values are read when the
    // payment runs, not when the handler is built.
    val onClick = remember(scope, partyType, partyId) {
        {
            scope.launch {
                confirmPayment(
                    partyType, partyId, snackState,
                    showConfirmDialog, loading,
                    selTxId, selSchedule, selInstIdx, selAmt
                )
            }
            // Makes the lambda return Unit rather than the launched Job.
            Unit
        }
    }
    Button(onClick = onClick) { Text("নিশ্চিত করুন") }
}
