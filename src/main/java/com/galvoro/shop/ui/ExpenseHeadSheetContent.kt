/*
 * Lists a fixed set of expense heads as tappable rows inside a modal bottom sheet and writes the
 * tapped one back to state the caller owns. The expenseHead holder carries the current selection
 * both in and out, and showHeadPicker is the flag that keeps the sheet shown. A tap stores the
 * head and then clears the flag, so a single selection also closes the picker. Every row is styled
 * by comparing its entry with expenseHead's current value.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.BorderStroke

// Bottom sheet content for picking an expense head.
internal class ExpenseHeadSheetContent(
    private val expenseHead: MutableState<String>,
    private val expenseColor: Color,
    private val showHeadPicker: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(modalBottomSheet: ColumnScope) {
        // Selection is matched by string equality against expenseHead, so entries must
        // stay unique. A stored head differing by even one code point, such as the escaped
        // characters, matches no row and nothing is highlighted.
        val expenseHeads = listOf(
            "বেতন", "ভা\u09dcা", "বিদ্যুৎ বিল", "পরিবহন", "আপ্যা\u09dfন",
            "মালিকের ব্যক্তিগত খরচ", "অফিস খরচ", "অন্যান্য"
        )
        // Padding of 24dp horizontally and 16dp vertically frames the title, the rows and the
        // bottom spacer together.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(24.dp, 16.dp)
        ) {
            Text(
                text = "খরচের খাত নির্বাচন করুন",
                fontSize = 20.sp,
                fontWeight = FontWeight.ExtraBold
            )
            Spacer(modifier = Modifier.height(24.dp))
            // Reading expenseHead.value inside each row makes the list recompose when the
            // selection changes. The selected row gets a 0.1-alpha tint, a full-colour border,
            // bold coloured text and a check icon.
            expenseHeads.forEach { head ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 12.dp)
                        .clickable { selectHead(head, expenseHead, showHeadPicker) },
                    shape = RoundedCornerShape(12.dp),
                    color = if (expenseHead.value == head) expenseColor.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surface,
                    border = BorderStroke(
                        1.dp,
                        if (expenseHead.value == head) expenseColor else MaterialTheme.colorScheme.outlineVariant.copy(
                            alpha = 0.3f
                        )
                    )
                ) {
                    // The text's weight of 1f makes it take all spare width, which pushes the
                    // check icon to the trailing edge instead of leaving it right after the text.
                    Row(
                        modifier = Modifier
                            .padding(16.dp)
                            .fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = head,
                            fontSize = 16.sp,
                            fontWeight = if (expenseHead.value == head) FontWeight.Bold else FontWeight.Normal,
                            color = if (expenseHead.value == head) expenseColor else MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.weight(1f)
                        )
                        if (expenseHead.value == head) {
                            // The icon has a null contentDescription, so it is skipped by
                            // accessibility services and the head text alone names the row.
                            Icon(
                                imageVector = Icons.Default.CheckCircle,
                                contentDescription = null,
                                tint = expenseColor,
                                modifier = Modifier.size(24.dp)
                            )
                        }
                    }
                }
            }
            // Leaves space below the last row so it does not sit against the bottom edge of the
            // sheet.
            Spacer(modifier = Modifier.height(32.dp))
        }
    }

    companion object {
        /**
         * Lives in the companion object and receives both states as parameters, so it reads no
         * instance field; the click lambda passes this instance's own holders.
         */
        private fun selectHead(head: String, expenseHead: MutableState<String>, showHeadPicker: MutableState<Boolean>) {
            // The head is written before the flag is cleared, so the new value is already set when
            // the sheet closes. For example, tapping the third row sets expenseHead to that entry
            // and showHeadPicker to false within one click.
            expenseHead.value = head
            showHeadPicker.value = false
        }
    }
}
