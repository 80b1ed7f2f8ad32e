/*
 * Renders the checkout form's amount header and payment inputs from state that the caller holds.
 * CheckoutScreenContent takes two plain totals and a set of MutableState holders. Its invoke
 * extension reads those holders during composition, so any outside write to them recomposes the
 * form. Every input or chip writes its new value straight back into the same holder. No parsing,
 * validation or arithmetic on the entered text happens here: amounts, months and charges stay raw
 * strings for the state's owner to interpret.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.R
import com.galvoro.shop.utils.AppUtils

/**
 * finalTotal and dueAmount are fixed for each instance, so they change on screen only when a new
 * instance is built. Every MutableState is shared with the caller and is written here only from
 * user events. The holders belong to the caller, which keeps them across recompositions, and
 * nothing in this class resets any of them.
 */
internal class CheckoutScreenContent(
    private val finalTotal: Double,
    private val dueAmount: Double,
    private val loadingCart: MutableState<Boolean>,
    private val paidAmount: MutableState<String>,
    private val paidAmountDirty: MutableState<Boolean>,
    private val paymentType: MutableState<String>,
    private val showAccountPicker: MutableState<Boolean>,
    private val selectedAccountName: MutableState<String>,
    private val emiMonths: MutableState<String>,
    private val showDiscount: MutableState<Boolean>,
    private val showTax: MutableState<Boolean>,
    private val showExtra: MutableState<Boolean>,
    private val discountAmount: MutableState<String>,
    private val taxAmount: MutableState<String>,
    private val extraChargeName: MutableState<String>,
    private val extraChargeAmount: MutableState<String>,
) {
    /**
     * Declared as an operator extension on ColumnScope, so it can only be called where both this
     * instance and a ColumnScope receiver are in scope. The receiver itself goes unused, because
     * everything is laid out in a new Column. The paid-amount field sets paidAmountDirty to true
     * before storing each edit. That flag is never cleared here, so it records that the user has
     * typed at least once. The field's label comes from paymentTypeLabel: "cash" reads Cash, "emi"
     * reads EMI, and any other value, such as "card", is shown unchanged.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        // ── Main amount header ────────────────────────────────────────────────────
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Tinted band of primaryContainer at 40% alpha across the full width, with 16dp of
            // inner padding around the totals.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.4f))
                    .padding(16.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "সর্বমোট বিল",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 14.sp
                    )
                    // finalTotal is interpolated through Double's own toString, so 1200.0 shows as
                    // "৳ 1200.0". The due line below, by contrast, passes its value through
                    // AppUtils.roundToTwo first.
                    Text(
                        "৳ $finalTotal",
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Black
                    )
                    // The due line appears only when all three conditions hold: the cart is not
                    // loading, the total is positive, and some amount is due. With finalTotal 500
                    // and dueAmount 0 it is hidden, and with dueAmount 120 it shows in the error
                    // colour. While loadingCart is true it stays hidden whatever the amounts are.
                    if (!loadingCart.value && finalTotal > 0 && dueAmount > 0) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "বাকি: ৳ ${AppUtils.roundToTwo(dueAmount)}",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }

            // ── Payment inputs ────────────────────────────────────────────────────────
            Column(Modifier.padding(16.dp)) {
                // Paid Amount
                OutlinedTextField(
                    value = paidAmount.value,
                    onValueChange = {
                        paidAmountDirty.value = true
                        paidAmount.value = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(fontWeight = FontWeight.Bold, fontSize = 20.sp),
                    label = { Text(paymentType.value.paymentTypeLabel()) },
                    leadingIcon = { Text("৳") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.background,
                        unfocusedContainerColor = MaterialTheme.colorScheme.background
                    )
                )

                Spacer(Modifier.height(12.dp))

                // Payment Account (Direct account selection)
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showAccountPicker.value = true }
                        .padding(vertical = 4.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
                    border = BorderStroke(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant
                    )
                ) {
                    // The whole surface above this row is the tap target. clickable is applied
                    // before the 4dp padding, so taps on the padding also open the picker. A tap
                    // only sets showAccountPicker to true, and nothing in this form sets it back
                    // to false, so dismissing the picker is left to whatever reads that flag.
                    Row(
                        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) gives the text column all the width left after the arrow
                        // icon, which pushes the icon to the trailing edge.
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            Text(
                                stringResource(R.string.checkout_select_account),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 11.sp
                            )
                            // selectedAccountName is shown exactly as stored, and an empty value
                            // leaves only the caption above it.
                            Text(
                                selectedAccountName.value,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // The icon has a null content description, so accessibility services read
                        // only the texts beside it.
                        Icon(
                            Icons.Default.KeyboardArrowDown,
                            null,
                            tint = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // The months field appears only for the exact lowercase value "emi", the same key
                // that paymentTypeLabel maps. Switching to another type hides the field but keeps
                // emiMonths, so the old count reappears if EMI is chosen again.
                if (paymentType.value == "emi") {
                    Spacer(Modifier.height(16.dp))
                    // KeyboardType.Number only chooses the soft keyboard, and the field still
                    // accepts any text. emiMonths, like the other amount holders, may therefore
                    // hold an empty or non-numeric string.
                    OutlinedTextField(
                        value = emiMonths.value,
                        onValueChange = { emiMonths.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.checkout_emi_months)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.background,
                            unfocusedContainerColor = MaterialTheme.colorScheme.background
                        )
                    )
                }

                Spacer(Modifier.height(16.dp))

                // Toggles
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each chip flips its own flag, and the three are independent, so any mix of
                    // discount, tax and extra charge can be open at once.
                    FilterChip(
                        selected = showDiscount.value,
                        onClick = { showDiscount.value = !showDiscount.value },
                        label = { Text(stringResource(R.string.checkout_discount_extra)) })
                    FilterChip(
                        selected = showTax.value,
                        onClick = { showTax.value = !showTax.value },
                        label = { Text(stringResource(R.string.checkout_tax_extra)) })
                    FilterChip(
                        selected = showExtra.value,
                        onClick = { showExtra.value = !showExtra.value },
                        label = { Text(stringResource(R.string.checkout_charges_extra)) })
                }

                // Turning the chip off removes the field but leaves discountAmount as typed; for
                // example, "50" stays stored while hidden. Reading the amount alone therefore does
                // not tell whether the discount is switched on.
                if (showDiscount.value) {
                    OutlinedTextField(
                        value = discountAmount.value,
                        onValueChange = { discountAmount.value = it },
                        label = { Text(stringResource(R.string.checkout_discount_extra)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = RoundedCornerShape(12.dp)
                    )
                }

                // The chip above is labelled with checkout_tax_extra, while this field uses
                // checkout_total_tax. As with the discount, hiding the field keeps taxAmount.
                if (showTax.value) {
                    OutlinedTextField(
                        value = taxAmount.value,
                        onValueChange = { taxAmount.value = it },
                        label = { Text(stringResource(R.string.checkout_total_tax)) },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        shape = RoundedCornerShape(12.dp)
                    )
                }

                // Hiding the extra-charge row keeps both the stored name and the stored amount.
                if (showExtra.value) {
                    // The two fields split the row width left after the 8dp gap in the ratio 1 to
                    // 0.8. On a row 368dp wide, that gives the name 200dp and the amount 160dp.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The name field keeps the default text keyboard because it holds a
                        // free-form label rather than a number.
                        OutlinedTextField(
                            value = extraChargeName.value,
                            onValueChange = { extraChargeName.value = it },
                            label = { Text(stringResource(R.string.checkout_extra_charges_name)) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(12.dp)
                        )
                        OutlinedTextField(
                            value = extraChargeAmount.value,
                            onValueChange = { extraChargeAmount.value = it },
                            label = { Text(stringResource(R.string.checkout_amount)) },
                            modifier = Modifier.weight(0.8f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            shape = RoundedCornerShape(12.dp)
                        )
                    }
                }
            }

        }
    }
}

/** The label of a stored payment type, as CheckoutScreen's chips name them. */
fun String.paymentTypeLabel(): String = when (this) {
    "cash" -> "Cash"
    "emi" -> "EMI"
    else -> this
}
