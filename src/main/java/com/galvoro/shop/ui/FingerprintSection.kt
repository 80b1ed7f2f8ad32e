/*
 * Shows whether staff fingerprints are enrolled and lets an authenticated scan add or remove one.
 * Each button calls BiometricUtils.authenticate and does its work only in the callbacks: success
 * changes the shared enrolled flag and count, and an error shows a snackbar. Every snackbar is
 * started in the class's scope. The icon, the texts and the removal button all read the two
 * states, so a change in either redraws the section.
 */
package com.galvoro.shop.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvoro.shop.utils.BiometricUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the enrollment flag and count as MutableState so that writes from the authentication
 * callbacks recompose Content(); the caller owns both states and keeps them in step.
 */
internal class FingerprintSection(
    private val context: Context,
    private val scope: CoroutineScope,
    private val fingerprintEnrolled: MutableState<Boolean>,
    private val fingerprintCount: MutableState<Int>,
    private val snackbar: SnackbarHostState,
) {
    /**
     * Reads fingerprintEnrolled in several places. Each read subscribes this composable, so
     * flipping the flag switches colour, status text and the removal button together.
     */
    @Composable
    fun Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // No content description is given because the status text beside the icon carries
                // the same information.
                Icon(
                    imageVector = Icons.Default.Fingerprint,
                    contentDescription = null,
                    modifier = Modifier.size(32.dp),
                    tint = if (fingerprintEnrolled.value) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
                )
                Spacer(Modifier.width(12.dp))
                Column {
                    // Text and colour use the same two branches as the icon tint, so the icon and
                    // the status always agree.
                    Text(
                        text = if (fingerprintEnrolled.value) "ফিঙ্গারপ্রিন্ট নিবন্ধিত ✅"
                               else "নিবন্ধিত নয় ❌",
                        color = if (fingerprintEnrolled.value) Color(0xFF4CAF50) else MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold,
                    )
                    // The saved-print count is shown only when enrolled. Otherwise a
                    // required-for-attendance notice takes its place.
                    if (fingerprintEnrolled.value) {
                        // The count is rendered as a plain number before a fixed suffix; for
                        // example, it reads 2 after two successful adds from a count of 0.
                        Text(
                            text = "${fingerprintCount.value} টি আঙুলের ছাপ সংরক্ষিত",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                    } else {
                        Text(
                            text = "হাজিরা দিতে এটি আবশ্যক",
                            color = MaterialTheme.colorScheme.error,
                            fontSize = 12.sp
                        )
                    }
                }
            }

            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            Spacer(Modifier.height(12.dp))

            // On success, the flag is set before the count is raised. The snackbar is launched in
            // the scope so the callback returns without waiting for it.
            Button(
                onClick = {
                    BiometricUtils.authenticate(
                        context = context,
                        title = "নতুন আঙুলের ছাপ যোগ করুন",
                        subtitle = "স্টাফকে তার আঙুল স্ক্যান করতে বলুন",
                        onSuccess = {
                            fingerprintEnrolled.value = true
                            fingerprintCount.value = fingerprintCount.value + 1
                            scope.launch { showFingerprintAddedSnackbar(snackbar, fingerprintCount) }
                        },
                        onError = { err ->
                            scope.launch { showErrorSnackbar(snackbar, err) }
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                shape    = RoundedCornerShape(12.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                content  = { fingerprintButtonLabel() }
            )

            // The removal button appears only while enrolled, so this path never starts from the
            // unenrolled state.
            if (fingerprintEnrolled.value) {
                // The spacer sits inside the if, so no gap is left when the removal button is
                // hidden.
                Spacer(Modifier.height(8.dp))
                // In a full cycle, one add from the unenrolled state gives enrolled with a count
                // of 1, and one removal then takes the last-print branch back to unenrolled with
                // 0. From a count of 2, the first removal leaves 1 and stays enrolled.
                OutlinedButton(
                    onClick = {
                        BiometricUtils.authenticate(
                            context = context,
                            title = "ফিঙ্গারপ্রিন্ট মুছতে নিশ্চিত করুন",
                            subtitle = "এই অ্যাকশন নিশ্চিত করতে আঙুল স্ক্যান করুন",
                            onSuccess = {
                                if (fingerprintCount.value > 1) {
                                    // A removal keeps the section enrolled while more than one
                                    // print is counted. For example, a count of 3 becomes 2 and
                                    // the flag stays true.
                                    fingerprintCount.value = fingerprintCount.value - 1
                                    // Passes the state rather than its value, so the snackbar sees
                                    // the already-decremented count.
                                    scope.launch { showFingerprintRemovedSnackbar(snackbar, fingerprintCount) }
                                } else {
                                    // Removing the last print clears the flag and zeroes the count
                                    // together, so "not enrolled" always pairs with a count of 0.
                                    // A count of 1 becomes 0 and the section turns red.
                                    fingerprintEnrolled.value = false
                                    fingerprintCount.value = 0
                                    // No count is passed here, since after clearing it would only
                                    // read 0.
                                    scope.launch { showAllFingerprintsRemovedSnackbar(snackbar) }
                                }
                            },
                            onError = { err ->
                                scope.launch { showErrorSnackbar(snackbar, err) }
                            }
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape    = RoundedCornerShape(12.dp),
                    colors   = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    border   = BorderStroke(1.dp, MaterialTheme.colorScheme.error),
                    content  = { RemoveButtonContent(fingerprintCount) }
                )
            }
        }
    }
}

/**
 * Declared on RowScope because a Material Button lays out its content in a row, so the icon,
 * spacer and text sit side by side. It can be called only from such a scope.
 */
@Composable
private fun RowScope.fingerprintButtonLabel() {
    Icon(Icons.Default.Fingerprint, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("আঙুলের ছাপ যোগ করুন")
}
