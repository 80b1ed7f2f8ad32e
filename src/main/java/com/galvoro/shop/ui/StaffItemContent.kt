package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.galvoro.shop.data.model.StaffMember
import com.galvoro.shop.ui.staff.StaffViewModel
import com.galvoro.shop.ui.staff.components.StaffCard

class StaffItemContent(
  private val items: List<StaffMember>,
  private val viewModelInlined: StaffViewModel,
  private val onNavigateToEditStaffInlined: (StaffMember) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /**
   * index must be within items. Each row is a StaffCard followed by an 8.dp gap. The delete and
   * edit callbacks capture this row's member, so they act on the card that was tapped.
   */
  private val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
    val member: StaffMember = items[index]
    StaffCard(
      member,
      { viewModelInlined.requestDeleteStaff(member) },
      { onNavigateToEditStaffInlined(member) }
    )
    Spacer(
      Modifier.height(
        8.dp
      )
    )
  }

  // Compiled composable lambdas take the composer and change flags as trailing parameters.
  @Suppress("UNCHECKED_CAST")
  override operator fun invoke(
    p1: LazyItemScope,
    p2: Int,
    p3: Composer,
    p4: Int
  ) {
    (content as (LazyItemScope, Int, Composer, Int) -> Unit)(p1, p2, p3, p4)
  }
}
