/*
 * Packages navigation to one staff member's edit screen as a no-argument callback that passes that
 * member's id.
 */
package com.galvoro.shop.ui

import com.galvoro.shop.data.model.StaffMember

internal class EditStaffAction(private val onNavigateToEditStaff: (String) -> Unit, private val staff: StaffMember) : () -> Unit {
    public override operator fun invoke() {
        onNavigateToEditStaff.invoke(staff.id)
    }
}
