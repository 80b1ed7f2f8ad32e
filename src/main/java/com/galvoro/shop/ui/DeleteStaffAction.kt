/*
 * Packages deleting one staff member as a no-argument callback that forwards that member to the
 * view model.
 */
package com.galvoro.shop.ui

import com.galvoro.shop.data.model.StaffMember
import com.galvoro.shop.ui.staff.StaffViewModel

internal class DeleteStaffAction(private val viewModel: StaffViewModel, private val staff: StaffMember) : () -> Unit {
    public override operator fun invoke() {
        viewModel.onDeleteRequested(staff)
    }
}
