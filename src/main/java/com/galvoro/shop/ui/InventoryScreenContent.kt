package com.galvoro.shop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds the caller's MutableState objects rather than copies, so every write below changes the
 * caller's state directly. invoke() reads .value during composition, so changes to these states
 * recompose this content.
 */
internal class InventoryScreenContent(
    private val showStatusFilter: MutableState<Boolean>,
    private val selectedStockStatus: MutableState<String>,
    private val query: MutableState<String>,
    private val showScanner: MutableState<Boolean>,
    private val showCategoryFilter: MutableState<Boolean>,
    private val dbCategories: MutableState<List<String>>,
    private val selectedCategory: MutableState<String>,
    private val onAddItem: (Map<String, Any>?) -> Unit,
    private val itemsData: MutableState<List<Map<String, Any>>>
) {
  @Composable
  operator fun invoke() {
    Column(modifier = Modifier.statusBarsPadding().padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
      Text(text = "ইনভেন্টরি স্টক", modifier = Modifier.padding(horizontal = 16.dp, vertical =
          12.dp), color =
          MaterialTheme.colorScheme.onSurface, fontSize = 22.sp, fontWeight =
          FontWeight.ExtraBold)
      Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically) {
        // The Box anchors the dropdown to the icon button, so the menu opens at the button.
        Box(contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false) {
          IconButton(onClick = { showStatusFilter.value = true },
              modifier = Modifier.size(44.dp).background(color =
                  MaterialTheme.colorScheme.primary.copy(alpha = 0.08F), shape = CircleShape)) {
            Icon(imageVector = Icons.Default.FilterList, contentDescription = null, tint =
                MaterialTheme.colorScheme.primary)
          }
          // Only showStatusFilter drives visibility. Dismissal and picking an entry both set it
          // back to false.
          DropdownMenu(expanded = showStatusFilter.value, onDismissRequest =
              { showStatusFilter.value = false }, modifier =
              Modifier.background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))) {
            // "All", "Stock Out" and "Low Stock" must match the values the stat cards assign and
            // the "All" checks further down. A different spelling would still be stored but would
            // not line up with those checks.
            listOf("All", "Stock Out", "Low Stock").forEach { status ->
              DropdownMenuItem(text = { Text(text = status) }, onClick = {
                selectedStockStatus.value = status
                showStatusFilter.value = false })
            }
          }
        }
        Spacer(modifier = Modifier.width(10.dp))
        OutlinedTextField(value = query.value, onValueChange = { query.value = it },
            modifier = Modifier.weight(weight = 1F, fill = true).height(52.dp),
            textStyle = TextStyle(fontSize = 14.sp),
            placeholder = { Text(text = "Search", fontSize = 14.sp) },
            leadingIcon = { Icon(imageVector = Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
              IconButton(onClick = { showScanner.value = true }) {
                Icon(imageVector = Icons.Default.QrCodeScanner, contentDescription = null)
              }
            }, singleLine =
                true, shape = RoundedCornerShape(20.dp), colors =
                OutlinedTextFieldDefaults.colors(
                focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5F),
                unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha =
                0.3F), focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = Color.Transparent))
        Spacer(modifier = Modifier.width(10.dp))
        Box(contentAlignment = Alignment.TopStart,
            propagateMinConstraints = false) {
          IconButton(onClick = { showCategoryFilter.value = true },
              modifier = Modifier.size(44.dp).background(color =
                  MaterialTheme.colorScheme.primary.copy(alpha = 0.08F), shape = CircleShape)) {
            Icon(imageVector = Icons.Default.Category, contentDescription = null, tint =
                MaterialTheme.colorScheme.primary)
          }
          DropdownMenu(expanded = showCategoryFilter.value, onDismissRequest =
              { showCategoryFilter.value = false }, modifier =
              Modifier.background(MaterialTheme.colorScheme.surface, RoundedCornerShape(16.dp))) {
            (listOf("All") + dbCategories.value).forEach { category ->
              DropdownMenuItem(text = { Text(text = category) }, onClick = {
                selectedCategory.value = category
                showCategoryFilter.value = false })
            }
          }
        }
      }
      Spacer(modifier = Modifier.height(14.dp))
      Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          verticalAlignment = Alignment.Top) {
        // These counts come from itemsData as held. The query and the selected filters are not
        // applied to them here.
        val totalItems = itemsData.value.size
        // Items without a numeric stock value count as zero stock.
        val outOfStock = itemsData.value.count {
          ((it.get("stock") as? Number)?.toDouble() ?: 0.0) <= 0.0 }
        // Low stock is the closed range 0.01 to 5.0. Stock 3 counts as low, and stock 0, -2 or a
        // missing value counts as out. A value such as 0.005 falls in neither count, so the out
        // and low counts need not add up to the items below 0.01.
        val lowStock = itemsData.value.count { ((it.get("stock") as? Number)?.toDouble() ?: 0.0) >= 0.01 && ((it.get("stock") as? Number)?.toDouble() ?: 0.0) <= 5.0 }
        // The total card resets both filters but leaves the search query unchanged.
        InventoryStatCard(title = "মোট", value = totalItems.toString(), color =
            MaterialTheme.colorScheme.primary, modifier = Modifier.weight(weight = 1F, fill =
            true), onClick = { selectedStockStatus.value = "All"
            selectedCategory.value = "All" })
        InventoryStatCard(title = "আউট", value = outOfStock.toString(), color =
            MaterialTheme.colorScheme.error, modifier = Modifier.weight(weight = 1F, fill =
            true), onClick = { selectedStockStatus.value = "Stock Out" })
        InventoryStatCard(title = "অল্প", value = lowStock.toString(), color =
            Color(4294278144L), modifier = Modifier.weight(weight = 1F, fill = true), onClick =
            { selectedStockStatus.value = "Low Stock" })
        // The add tile passes null instead of an item map.
        Surface(modifier = Modifier.weight(weight = 1.1F, fill = true).clickable(enabled = true,
            onClick = { onAddItem(null) }), shape = RoundedCornerShape(12.dp), color =
            MaterialTheme.colorScheme.primary, tonalElevation =
            0.dp, shadowElevation = 0.dp, border = null) {
          Icon(imageVector = Icons.Default.Add, contentDescription = null, tint =
              MaterialTheme.colorScheme.onPrimary)
        }
      }
      // The query is not checked here, so this row never appears for a search alone.
      if (selectedCategory.value != "All" || selectedStockStatus.value != "All") {
        Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically) {
          Icon(imageVector = Icons.Default.Tune, contentDescription = null, modifier =
              Modifier.size(12.dp), tint = MaterialTheme.colorScheme.primary)
          Spacer(modifier = Modifier.width(4.dp))
          // Worked example: "Low Stock" with category "Tea" renders "Active: Low Stock  - Tea".
          // Category "Tea" with status "All" renders "Active:   - Tea". The blank label leaves the
          // surrounding spaces in place.
          val statusLabel = if (selectedStockStatus.value != "All") selectedStockStatus.value else ""
          val categoryLabel = if (selectedCategory.value != "All") " - ${selectedCategory.value}" else ""
          Text(text = "Active: $statusLabel $categoryLabel", color =
              MaterialTheme.colorScheme.primary, fontSize = 10.sp, fontWeight =
              FontWeight.Bold)
          Spacer(modifier = Modifier.width(8.dp))
          // This resets both filters but not the query, matching what the total card does.
          Text(text = "(সব মুছুন)", modifier = Modifier.clickable(enabled = true, onClick =
              { selectedCategory.value = "All"
              selectedStockStatus.value = "All" }), color =
              MaterialTheme.colorScheme.error, fontSize = 10.sp)
        }
      }
    }
  }
}
