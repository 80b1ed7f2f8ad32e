/*
 * Builds the body of a transactions report screen: a row that shows the chosen date range with a
 * tappable action, a divider, a progress bar while loading, and a scrolling list. The class only
 * holds state handed in by its caller. Within this class, the only state it writes is
 * showDatePicker. The query, type, party and total states go unchanged to
 * AllTransactionsListHeader, which is the first list item. Each map in filtered becomes one
 * TransactionItem row, which also receives onOpenTransaction.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Every constructor argument is a reference held for the life of the instance. Reading a state's
 * value inside invoke ties that composition to the state, so a change made elsewhere redraws the
 * affected parts.
 */
internal class AllTransactionsReportScreenContent(
    private val filtered: List<Map<String, Any?>>,
    private val onOpenTransaction: (String, Boolean, Boolean) -> Unit,
    private val selectedStartDate: MutableState<Date>,
    private val selectedEndDate: MutableState<Date>,
    private val dateRangeLabel: MutableState<String>,
    private val showDatePicker: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val query: MutableState<String>,
    private val selectedType: MutableState<String>,
    private val showTypePicker: MutableState<Boolean>,
    private val selectedPartyId: MutableState<String>,
    private val showPartyPicker: MutableState<Boolean>,
    private val selectedPartyName: MutableState<String>,
    private val totalSales: MutableDoubleState,
    private val totalPurchases: MutableDoubleState,
    private val totalPaymentIn: MutableDoubleState,
    private val totalPaymentOut: MutableDoubleState
) {
    /**
     * Called as content(padding). The given padding goes on the outer column, so all children sit
     * inside it.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                        .fillMaxWidth()
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                        // The icon is decorative. With a null contentDescription, accessibility
                        // services skip it.
                        Icon(
                            imageVector = Icons.Default.CalendarMonth,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Spacer(Modifier.width(8.dp))
                        // A new formatter is created on each recomposition. The pattern yields a
                        // two-digit day, an abbreviated month name in the Bangla (Bangladesh)
                        // locale, and a four-digit year.
                        val dateFormat = SimpleDateFormat("dd MMM yyyy", Locale("bn", "BD"))
                        // Both dates are read here, so changing either one rebuilds the label.
                        val selectedRange = "${dateFormat.format(selectedStartDate.value)} - ${dateFormat.format(selectedEndDate.value)}"
                        // weight(1f) gives this text all width left after the icon and the action
                        // text. That keeps the action pinned to the row's right edge.
                        Text(
                            text = "${dateRangeLabel.value} (${selectedRange})",
                            modifier = Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Medium
                        )
                        // A tap only sets showDatePicker to true. Showing the picker and applying
                        // its result is up to whatever observes that state.
                        Text(
                            text = "পরিবর্তন",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            modifier = Modifier.clickable { showDatePicker.value = true }
                        )
            }

    HorizontalDivider(thickness = 1.dp, color = MaterialTheme.colorScheme.outlineVariant)
    // The bar appears only while loading is true. The list below stays composed, so old rows
    // remain visible during a load.
    if (loading.value) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary)
                }

                // The extra bottom padding leaves 100 dp of space below the last row.
                LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp, 16.dp, 16.dp, 100.dp)) {
                    item {
                // The header object is built and then invoked with the item scope. This happens
                // each time this item is composed.
                AllTransactionsListHeader(query, selectedType, showTypePicker, selectedPartyId, showPartyPicker, selectedPartyName, totalSales, totalPurchases, totalPaymentIn, totalPaymentOut)(this)
            }
            // Rows have no key, so the list tracks them by position in filtered.
            items(filtered) { transaction -> TransactionItem(transaction, onOpenTransaction) }
                    }
        }
    }
}
