package com.galvoro.shop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The total-deduction banner item of the staff report list. */
class TotalDeductionBannerItem(
    private val reportList: MutableState<List<StaffReportSummary>>
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope) {
        // Reading the state here recomposes the banner whenever the report list is replaced.
        TotalDeductionBanner(reportList.value)
    }
}
