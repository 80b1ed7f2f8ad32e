/*
 * Shows a full-width row of two equal save buttons that both report through saveTransaction: the
 * outlined one passes true and the filled one passes false. The caller owns submitting. While its
 * value is true, both buttons are disabled and the filled button shows a spinner instead of its
 * icon and label. Nothing here writes submitting, so if it is never set back to false, both
 * buttons stay disabled.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SaveAs
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ActionButtonsContent(
    saveTransaction: (Boolean) -> Unit,
    submitting: MutableState<Boolean>
) {
    // With spacedBy(12.dp) and weight(1f) on each child, the buttons split the remaining width
    // equally. For example, at 360dp: 360 - 2×16 padding - 12 gap = 316, so each button is 158dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // This button goes disabled during submitting but has no progress state of its own. Its
        // label comes from ConfirmSaleCrownLabel, called with the given colour.
        OutlinedButton(
            onClick = { saveTransaction(true) },
            modifier = Modifier
                .weight(1f)
                .height(48.dp),
            enabled = !submitting.value,
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
        ) { ConfirmSaleCrownLabel(Color(0xFFFFCC00)) }

        // শুধু সেভ
        Button(
            onClick = { saveTransaction(false) },
            modifier = Modifier
                .weight(1f)
                .height(48.dp),
            enabled = !submitting.value,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = MaterialTheme.colorScheme.primary
            )
        ) {
            // The spinner is white to match the white icon and text it replaces on the primary
            // container.
            if (submitting.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
            } else {
                // The text beside the icon labels the button, so the icon has no content
                // description.
                Icon(
                    imageVector = Icons.Filled.SaveAs,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Color.White
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "শুধু সেভ",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
