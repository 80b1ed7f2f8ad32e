/*
 * Picks the content of the dialog's confirm button. While an action runs it shows a small white
 * spinner. Otherwise it shows a label chosen by actionToPerform: "reset" gets the reset text and
 * any other value gets the delete text.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.ReauthButtonLabel(isProcessingAction: MutableState<Boolean>, actionToPerform: MutableState<String>) {
    if (isProcessingAction.value) {
        // A fixed 20 dp size with a 2 dp stroke keeps the spinner inside the button's row height.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Text(if (actionToPerform.value == "reset") "রিসেট করুন" else "ডিলেট করুন")
    }
}
