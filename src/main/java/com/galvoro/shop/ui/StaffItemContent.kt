/*
 * Draws one staff card and an 8 dp gap for a lazy list index, pairing the member with delete and
 * edit actions.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvoro.shop.data.model.StaffMember
import com.galvoro.shop.ui.staff.StaffViewModel
import com.galvoro.shop.ui.staff.components.StaffCard

class StaffItemContent(
  private val items: List<StaffMember>,
  private val viewModel: StaffViewModel,
  private val onNavigateToEditStaff: (String) -> Unit
) {
  @Composable
  operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
    // items[index] throws IndexOutOfBoundsException for an index past the end, so the caller must
    // use this same list's size as the item count.
    val member: StaffMember = items[index]
    StaffCard(
      member,
      DeleteStaffAction(viewModel, member),
      EditStaffAction(onNavigateToEditStaff, member)
    )
    Spacer(
      Modifier.height(
        8.dp
      )
    )
  }
}
