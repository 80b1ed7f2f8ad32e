/*
 * Renders a row of filter chips for two fixed label sets and reports each tap back as the tapped
 * label's text. The caller owns the selection and passes it back in.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The profit and loss report's range tabs; the labels are the ones its range `when` reads. */
@Composable
fun FilterTabs(selected: String, onSelected: (String) -> Unit) =
    ChipTabs(listOf("আজ", "এই সপ্তাহ", "এই মাস", "এই বছর"), selected, onSelected)

/** The expense analysis tabs; the labels are the ones its range `when` reads. */
@Composable
fun ExpenseFilterTabs(selectedTab: String, onSelect: (String) -> Unit) =
    ChipTabs(listOf("দৈনিক", "সাপ্তাহিক", "মাসিক", "ত্রৈমাসিক"), selectedTab, onSelect)

/**
 * A chip is selected only when its label equals the given string exactly, so a value outside the
 * list highlights none. Tapping a chip passes the label itself to onSelect.
 */
@Composable
private fun ChipTabs(labels: List<String>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEach { label ->
            FilterChip(selected = label == selected, onClick = { onSelect(label) }, label = { Text(label, fontSize = 12.sp) })
        }
    }
}
