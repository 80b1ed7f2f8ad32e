/*
 * Shows a return form for one sale and starts the return when it is confirmed.
 * ReceiptSheetContent's invoke lists saleItems, keeps the set of ticked product ids, works out a
 * default refund from their quantities and selling prices, and shows that refund in an editable
 * card drawn by ReceiptSummaryContent. The confirm button calls onSubmitClicked. It sets
 * isReturning, then in a coroutine on the given scope takes the selected products from the
 * transaction map, parses the edited total and passes everything to submitReturn. The MutableState
 * holders come from the caller, so a change to isReturning, saleItems or showReturnSheet is seen
 * by the caller too.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Bundles the sale, its callbacks and caller-owned state so that the form can be drawn by invoking
 * the instance inside a column.
 */
internal class ReceiptSheetContent(
    private val scope: CoroutineScope,
    private val currentTx: Map<String, Any?>,
    private val transactionId: String,
    private val onNavigateBack: () -> Unit,
    private val saleItems: MutableState<List<Map<String, Any?>>>,
    private val isReturning: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val showReturnSheet: MutableState<Boolean>
) {
    /**
     * Return form: select sold items, edit the return total and give a reason.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Selection is kept by product id, not by list position, so ticks stay attached to the
        // right item when saleItems recomposes.
        val selectedIds = remember { mutableStateOf(emptySet<String>()) }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("কোন পণ্যগুলো ফেরত নিচ্ছেন?", color = MaterialTheme.colorScheme.primary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(6.dp))
            Text("টিক মার্ক দিন", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            Spacer(modifier = Modifier.height(16.dp))

            // Scrollable list of sale items, limited to the remaining height.
            LazyColumn(
                modifier = Modifier.weight(1f, fill = false)
            ) {
                items(saleItems.value) { item ->
                    val productId = item["id"]?.toString() ?: ""
                    // This is read during composition, so onToggle below removes the id when it
                    // was selected at that moment and adds it otherwise.
                    val selected = productId in selectedIds.value
                    // If the price snapshot is missing or not a number, the row shows 0.0.
                    val sellingPrice = (item["sellPriceSnapshot"] as? Number)?.toDouble() ?: 0.0
                    ProductSelectRow(
                        title = item["nameSnapshot"]?.toString() ?: "অজানা পণ্য",
                        qty = item["quantity"]?.toString() ?: "0",
                        price = sellingPrice, selected = selected,
                        onToggle = { selectedIds.value = if (selected) selectedIds.value - productId else selectedIds.value + productId }
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // Auto-calculate default return total from selected items
            val defaultReturnTotal = saleItems.value.filter { item ->
                val id = item["id"]?.toString() ?: ""
                // Any item whose id string is in the set is counted, so two entries with the same
                // id both add to the total.
                id in selectedIds.value
            }.sumOf { item ->
                val qty = (item["quantity"] as? Number)?.toInt() ?: 1
                val selling = (item["sellPriceSnapshot"] as? Number)?.toDouble() ?: 0.0
                qty * selling
            }

            // Editable return total
            val returnTotalText = remember(defaultReturnTotal) {
                // Keyed on the default, so every change to the selection throws away any hand edit
                // and refills the field. The decimals are dropped: 2 × 312.75 = 625.5 shows as
                // "625". A zero total leaves the field empty.
                mutableStateOf(if (defaultReturnTotal > 0) defaultReturnTotal.toLong().toString() else "")
            }

            // The refund card only appears once at least one item is ticked.
            val showSummary = selectedIds.value.isNotEmpty()
            if (showSummary) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.25f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.error.copy(alpha = 0.4f))
                ) {
                    ReceiptSummaryContent(defaultReturnTotal, returnTotalText)
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Reason input
            val reason = remember { mutableStateOf("") }
            // The reason field must be non-blank before confirming, because both the button's
            // enabled check and onSubmitClicked require it.
            OutlinedTextField(
                value = reason.value,
                onValueChange = { reason.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("রিটার্নের কারণ", fontSize = 12.sp) },
                placeholder = { Text("উদাহরণ: ডেলিভারি সমস্যা, পছন্দ নেই", fontWeight = FontWeight.Bold, fontSize = 12.sp) },
                maxLines = 3, minLines = 2,
                shape = RoundedCornerShape(8.dp)
            )

            Spacer(modifier = Modifier.height(24.dp))

            // selectedIds, reason and returnTotalText are state holders, so the cached lambda
            // reads their current values at click time. Only the plain values need to be remember
            // keys.
            val onClick: () -> Unit = remember(scope, currentTx, returnTotalText, defaultReturnTotal, transactionId, onNavigateBack) {
                { -> onSubmitClicked(scope, selectedIds, reason, isReturning, currentTx, defaultReturnTotal, transactionId, snackbarHostState, onNavigateBack, saleItems, returnTotalText, showReturnSheet) }
            }
            // The button is disabled while a return runs, with no item selected, or with a blank
            // reason. This blocks double submission once isReturning is set.
            Button(
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !isReturning.value && selectedIds.value.isNotEmpty() && reason.value.isNotBlank(),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary
                )
            ) {
                // The spinner replaces the label for as long as isReturning stays true.
                if (isReturning.value) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("রিটার্ন নিশ্চিত করুন", fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }

            Spacer(modifier = Modifier.height(32.dp))
        }
    }

}

private fun onSubmitClicked(
    scope: CoroutineScope, selectedIds: MutableState<Set<String>>, reason: MutableState<String>, isReturning: MutableState<Boolean>, currentTx: Map<String, Any?>, defaultReturnTotal: Double, transactionId: String, snackbarHostState: SnackbarHostState, onNavigateBack: () -> Unit, saleItems: MutableState<List<Map<String, Any?>>>, returnTotalText: MutableState<String>, showReturnSheet: MutableState<Boolean>
) {
    // Repeats the button's guard, so a click that arrives after the state changed does nothing.
    if (reason.value.isNotBlank() && selectedIds.value.isNotEmpty()) {
        // Set before launching so the button disables itself and shows the spinner at once, not
        // after the coroutine starts.
        isReturning.value = true
        scope.launch {
            // Products are taken from the transaction map rather than from saleItems. A missing or
            // non-list value gives an empty list.
            val txProducts = currentTx["products"] as? List<Map<String, Any>> ?: emptyList()
            // Matches by the id's string form, the same key used for selectedIds. For example, a
            // numeric id 7 matches "7".
            val returnedProducts = txProducts.filter { prod -> (prod["id"]?.toString() ?: "") in selectedIds.value }
            // The text holds only digits and dots here, so "1250.50" becomes 1250.5. If the field
            // is empty, the unrounded default is used instead.
            val editedReturnTotal = returnTotalText.value.filter { it.isDigit() || it == '.' }.toDoubleOrNull() ?: defaultReturnTotal
            // Runs inside the launched coroutine, with the filtered products and the parsed total
            // as its final arguments.
            submitReturn(scope, selectedIds, reason, isReturning, currentTx, transactionId, snackbarHostState, onNavigateBack, saleItems, returnTotalText, showReturnSheet, returnedProducts, editedReturnTotal)
        }
    }
}

/** Summary card with the editable return total. */
@Composable
private fun ReceiptSummaryContent(defaultReturnTotal: Double, returnTotalText: MutableState<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("ফেরতের মোট পরিমাণ", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold, fontSize = 12.sp, textAlign = TextAlign.Center)
        Spacer(modifier = Modifier.height(4.dp))
        // Every keystroke is stripped of anything but digits and dots, so a typed "1,250" is
        // stored as "1250".
        OutlinedTextField(
            value = returnTotalText.value,
            onValueChange = { v -> returnTotalText.value = v.filter { c -> c.isDigit() || c == '.' } },
            modifier = Modifier.width(160.dp),
            prefix = { Text("৳ ", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold) },
            textStyle = TextStyle(
                fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.error
            ),
            singleLine = true,
            shape = RoundedCornerShape(10.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = MaterialTheme.colorScheme.error,
                cursorColor = MaterialTheme.colorScheme.error
            )
        )
    }
}

/** A sold item in the return list; tapping it toggles its selection. */
@Composable
fun ProductSelectRow(title: String, qty: String, price: Double, selected: Boolean, onToggle: () -> Unit) {
    // The whole card is the tap target, so a tap anywhere on it toggles the selection. Selected
    // rows get a tinted fill and a primary-colour border.
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle),
        shape = RoundedCornerShape(12.dp),
        color = if (selected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant),
        content = ReceiptItemBody(selected, title, qty.toIntOrNull() ?: 0, price)
    )
}
