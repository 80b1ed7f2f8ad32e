/*
 * Builds a form card for either a due entry or an EMI plan inside the caller's Column, followed by
 * a summary of the figures. The caller owns every MutableState input and passes in the already
 * computed numbers. This code only writes typed text back into those states and shows the values
 * it receives, so discount, interest, totals and months must be worked out by the caller from the
 * same states. isEmiMode decides which fields appear: discount in due mode, interest and month
 * count in EMI mode, and down payment in both.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.layout.Row
import com.galvoro.shop.utils.AppUtils
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The inputs stay raw strings and are not parsed here. The numeric parameters only match what was
 * typed once the caller recomputes them and recomposes this card.
 */
@Composable
fun ColumnScope.PartyAddCardContent(
    isEmiMode: Boolean,
    cartItemNames: String,
    discountInput: MutableState<String>,
    interestInput: MutableState<String>,
    downpaymentInput: MutableState<String>,
    emiMonthsInput: MutableState<String>,
    months: Int,
    currentDue: Double,
    discount: Double,
    interest: Double,
    basePrice: Double,
    finalTotal: Double,
    downpayment: Double
) {
    val sdf = remember { SimpleDateFormat("dd/MM/yy", Locale.getDefault()) }

    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

        // The heading and item line appear only in due mode. A blank cartItemNames leaves out the
        // item line and its spacer entirely.
        if (!isEmiMode) {
            Text("বাকি হিসাব", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Spacer(modifier = Modifier.height(16.dp))
            if (cartItemNames.isNotBlank()) {
                Text(text = "পণ্য: $cartItemNames", fontSize = 14.sp, fontWeight = FontWeight.Medium)
                Spacer(modifier = Modifier.height(8.dp))
            }
        }

        // In due mode the fields use 12dp corners on the surface color. EMI mode uses 24dp corners
        // on surfaceVariant instead.
        if (!isEmiMode) {
            OutlinedTextField(value = discountInput.value, onValueChange = { discountInput.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("ডিসকাউন্ট") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(12.dp), colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surface,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surface))
            Spacer(modifier = Modifier.height(8.dp))
        }

        // EMI fields take the same surfaceVariant tint as the summary Surface, which is tinted
        // only in EMI mode.
        if (isEmiMode) {
            OutlinedTextField(value = interestInput.value, onValueChange = { interestInput.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("ইন্টারেস্ট") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(24.dp), colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant))
            Spacer(modifier = Modifier.height(12.dp))
        }

        // Down payment is the only field shown in both modes. Its label, corner radius and colors
        // all switch on isEmiMode, and due mode falls back to default field colors.
        OutlinedTextField(value = downpaymentInput.value, onValueChange = { downpaymentInput.value = it },
            modifier = Modifier.fillMaxWidth(), label = { Text(if (isEmiMode) "**Initial Down Payment" else "**অগ্রিম জমা") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            shape = RoundedCornerShape(if (isEmiMode) 24.dp else 12.dp),
            colors = if (isEmiMode) OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant) else OutlinedTextFieldDefaults.colors())
        Spacer(modifier = Modifier.height(12.dp))

        if (isEmiMode) {
            // The typed month count only reaches the summary through the caller's parsed months
            // parameter, not through this state directly.
            OutlinedTextField(value = emiMonthsInput.value, onValueChange = { emiMonthsInput.value = it },
                modifier = Modifier.fillMaxWidth(), label = { Text("Total EMI Months") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = RoundedCornerShape(24.dp), colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                    unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant))
            Spacer(modifier = Modifier.height(16.dp))
        }

        // In due mode the summary Surface is transparent, so this divider is what separates the
        // form from the figures.
        if (!isEmiMode) { HorizontalDivider(); Spacer(modifier = Modifier.height(16.dp)) }

        Surface(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp),
            color = if (isEmiMode) MaterialTheme.colorScheme.surfaceVariant else Color.Transparent
        ) {
            PartyAddSummary(isEmiMode, discount, interest, months, currentDue, basePrice, finalTotal, downpayment)
        }
    }
}

// The card's figures: the base (cart due, or price in EMI), discount or interest, down payment,
// the total and, in EMI, what is left per month.
@Composable
internal fun PartyAddSummary(
    isEmiMode: Boolean,
    discount: Double,
    interest: Double,
    months: Int,
    currentDue: Double,
    basePrice: Double,
    finalTotal: Double,
    downpayment: Double
) {
    // listOfNotNull drops the null per-month entry, so the summary shows four rows, or five in EMI
    // mode when months is above zero. Example: a finalTotal of 12000, a down payment of 3000 and 6
    // months give (12000 - 3000) / 6 = 1500 per month. A down payment above the total is clamped
    // to 0 rather than shown as negative. Zero or negative months omit the row, so no division by
    // zero happens.
    val rows = listOfNotNull(
        (if (isEmiMode) "মূল্য" else "বাকি") to (if (isEmiMode) basePrice else currentDue),
        if (isEmiMode) "ইন্টারেস্ট" to interest else "ডিসকাউন্ট" to discount,
        "অগ্রিম জমা" to downpayment,
        "সর্বমোট" to finalTotal,
        if (isEmiMode && months > 0) "প্রতি মাসে" to ((finalTotal - downpayment) / months).coerceAtLeast(0.0) else null
    )
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Each Pair is destructured into its label and amount, which sit at opposite ends of one
        // row.
        rows.forEach { (label, value) ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(label, fontSize = 13.sp)
                // Every amount is passed through AppUtils.formatPrice and prefixed with the taka
                // sign.
                Text("৳${AppUtils.formatPrice(value)}", fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
