/*
 * Renders a staff profile form with five free-text fields and three pickers, for role, access
 * level and weekly day off. The caller owns all state: every edit writes straight into the
 * MutableState holders passed in, and the caller reads the results back from them. Each picker
 * follows the same pattern. A disabled, read-only OutlinedTextField shows the current value, and a
 * clickable overlay sets the matching expanded flag. A DropdownMenu then lists the options, and
 * picking one stores it and clears the flag. An empty option list opens an empty menu.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AssignmentInd
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material.icons.filled.Weekend
import androidx.compose.material.icons.filled.WorkOutline
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * Each picker takes a value holder, a Boolean expanded holder and a list of options. The flag
 * alone controls whether that picker's menu is shown.
 */
@Composable
internal fun StaffProfileFields(
    name: MutableState<String>,
    phone: MutableState<String>,
    nid: MutableState<String>,
    bkashNumber: MutableState<String>,
    salary: MutableState<String>,
    role: MutableState<String>,
    roleExpanded: MutableState<Boolean>,
    roles: List<String>,
    accessLevel: MutableState<String>,
    accessExpanded: MutableState<Boolean>,
    accessLevels: List<String>,
    weeklyOff: MutableState<String>,
    weeklyExpanded: MutableState<Boolean>,
    days: List<String>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SectionHeader("ব্যক্তিগত তথ্য", Icons.Filled.Person)

        // Each lambda stores the new text exactly as it arrives, with no trimming or digit check
        // at this level. The phone, NID, wallet and salary fields differ only in the KeyboardType
        // they pass on.
        ProfileTextField(name.value, { name.value = it }, "পুরো নাম *", Icons.Filled.Person)
        Spacer(Modifier.height(12.dp))
        ProfileTextField(phone.value, { phone.value = it }, "ফোন নম্বর", Icons.Filled.Phone, KeyboardType.Phone)
        Spacer(Modifier.height(12.dp))
        ProfileTextField(nid.value, { nid.value = it }, "এনআইডি (NID) নম্বর", Icons.Filled.AssignmentInd, KeyboardType.Number)
        Spacer(Modifier.height(12.dp))
        ProfileTextField(bkashNumber.value, { bkashNumber.value = it }, "বিকাশ/নগদ নম্বর", Icons.Filled.AccountBalanceWallet, KeyboardType.Phone)
        Spacer(Modifier.height(12.dp))
        ProfileTextField(salary.value, { salary.value = it }, "মাসিক বেতন (৳)", Icons.Filled.Payments, KeyboardType.Number)

        Spacer(Modifier.height(12.dp))
        Box {
            // The field is disabled and its onValueChange does nothing, so the only way role.value
            // changes is through the menu below.
            OutlinedTextField(
                value = role.value,
                onValueChange = {},
                readOnly = true,
                enabled = false,
                label = { Text("পদবি সিলেক্ট করুন") },
                leadingIcon = { Icon(Icons.Filled.WorkOutline, null) },
                trailingIcon = { Icon(Icons.Filled.UnfoldMore, null) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            )
            // The field is disabled, so a transparent overlay catches the taps that open the menu
            Box(modifier = Modifier.matchParentSize().clickable { roleExpanded.value = true })
            // Tapping outside or pressing back calls onDismissRequest, which only clears the flag
            // and leaves the current role unchanged.
            DropdownMenu(expanded = roleExpanded.value, onDismissRequest = { roleExpanded.value = false }) {
                // The check icon marks every entry equal to role.value, so duplicate entries are
                // all checked. If role.value matches no entry, nothing is checked, but the field
                // still shows that raw value.
                roles.forEach { r ->
                    DropdownMenuItem(
                        text = { Text(r) },
                        onClick = { role.value = r; roleExpanded.value = false },
                        leadingIcon = { if (role.value == r) Icon(Icons.Filled.Check, null, tint = MaterialTheme.colorScheme.primary) }
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Box {
            // Only the exact string "Full" gives the full-access label. Every other value,
            // including an empty string or any other entry of accessLevels, shows the
            // normal-access label. So the field shows one of two fixed texts, while the menu shows
            // the raw list strings.
            OutlinedTextField(
                value = if (accessLevel.value == "Full") "ফুল এক্সেস (সব হিসেব দেখতে পারবে)" else "নরমাল (হিসাব দেখতে পারবে না)",
                onValueChange = {},
                readOnly = true,
                enabled = false,
                label = { Text("অ্যাপ্লিকেশন অ্যাক্সেস লেভেল") },
                leadingIcon = { Icon(Icons.Filled.Security, null) },
                trailingIcon = { Icon(Icons.Filled.UnfoldMore, null) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            )
            Box(modifier = Modifier.matchParentSize().clickable { accessExpanded.value = true })
            DropdownMenu(expanded = accessExpanded.value, onDismissRequest = { accessExpanded.value = false }) {
                // The stored value is the list entry itself, and the check mark uses the same
                // exact-string comparison. If no entry equals "Full", the field can only ever show
                // the normal-access label.
                accessLevels.forEach { l ->
                    DropdownMenuItem(
                        text = { Text(l) },
                        onClick = { accessLevel.value = l; accessExpanded.value = false },
                        leadingIcon = { if (accessLevel.value == l) Icon(Icons.Filled.Check, null, tint = MaterialTheme.colorScheme.primary) }
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        Box {
            // Only the exact value "None" is replaced by the no-day-off label. Any other value is
            // shown as stored, so an empty string leaves the field showing just its label.
            OutlinedTextField(
                value = if (weeklyOff.value == "None") "ছুটির দিন নেই" else weeklyOff.value,
                onValueChange = {},
                readOnly = true,
                enabled = false,
                label = { Text("সাপ্তাহিক ছুটির দিন") },
                leadingIcon = { Icon(Icons.Filled.Weekend, null) },
                trailingIcon = { Icon(Icons.Filled.UnfoldMore, null) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)
            )
            Box(modifier = Modifier.matchParentSize().clickable { weeklyExpanded.value = true })
            DropdownMenu(expanded = weeklyExpanded.value, onDismissRequest = { weeklyExpanded.value = false }) {
                // Picking a day stores the list entry unchanged. The no-day-off label appears only
                // if this list contains the exact entry "None".
                days.forEach { d ->
                    DropdownMenuItem(
                        text = { Text(d) },
                        onClick = { weeklyOff.value = d; weeklyExpanded.value = false },
                        leadingIcon = { if (weeklyOff.value == d) Icon(Icons.Filled.Check, null, tint = MaterialTheme.colorScheme.primary) }
                    )
                }
            }
        }
    }
}
