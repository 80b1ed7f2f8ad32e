/*
 * Lays out the More tab. A bottom bar has More selected, and above it a scrolling column holds
 * cards built from the MoreMenu group helpers, ending with a card for the dark mode row and
 * logout. The screen keeps no state of its own. Every row calls one of the given callbacks, and
 * the dark mode switch shows darkMode and reports changes through onDarkModeChange.
 * ShopSession.role is read into the isOwner flag that two of the groups receive.
 */
package com.galvoro.shop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.galvoro.shop.auth.ShopSession

/** The menu hub: the four MoreMenu groups (owner-only rows hidden for staff), dark mode and logout. */
@Composable
fun MoreScreen(
    onOpenDashboard: () -> Unit,
    onOpenTransactions: () -> Unit,
    onOpenParty: () -> Unit,
    onOpenInventory: () -> Unit,
    onOpenReports: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenAccount: () -> Unit,
    onOpenSubscription: () -> Unit,
    onOpenBusinessProfile: () -> Unit,
    onOpenStaffManagement: () -> Unit,
    onOpenAccountsManage: () -> Unit,
    onOpenDataImport: () -> Unit,
    onOpenBillDesign: () -> Unit,
    onOpenNotebook: () -> Unit,
    onOpenCalculator: () -> Unit,
    onOpenDesktopWeb: () -> Unit,
    onOpenSupport: () -> Unit,
    onOpenBackup: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenCategoryManagement: () -> Unit,
    darkMode: Boolean,
    onDarkModeChange: (Boolean) -> Unit,
    onLogout: () -> Unit,
) {
    // Only the exact string "owner" makes isOwner true. Any other role, an empty one included,
    // passes false to the groups.
    val isOwner = ShopSession.role == "owner"
    // More is already the selected tab, so its own bottom-bar entry is an empty lambda and the
    // other four entries navigate away.
    Scaffold(
        bottomBar = {
            AppBottomBar(
                AppBottomTab.More,
                onNavigateToHome = onOpenDashboard,
                onNavigateToTransactions = onOpenTransactions,
                onNavigateToParty = onOpenParty,
                onNavigateToInventory = onOpenInventory,
                onNavigateToMore = {}
            )
        }
    ) { padding ->
        Column(
            Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each group helper returns a ColumnScope lambda that is invoked with the card's
            // scope, so its rows stack inside that card.
            Card(Modifier.fillMaxWidth()) { MoreMenuAccountItems(onOpenAccount, onOpenSubscription)(this) }
            Card(Modifier.fillMaxWidth()) {
                // The reports and settings callbacks go to the same group that receives isOwner.
                MoreMenuOwnerItems(isOwner, onOpenBusinessProfile, onOpenStaffManagement, onOpenAccountsManage, onOpenCategoryManagement, onOpenReports, onOpenSettings)(this)
            }
            // The data group also receives isOwner, along with the import, bill design, notebook
            // and calculator callbacks.
            Card(Modifier.fillMaxWidth()) { MoreMenuDataItems(isOwner, onOpenDataImport, onOpenBillDesign, onOpenNotebook, onOpenCalculator)(this) }
            Card(Modifier.fillMaxWidth()) { MoreMenuSupportItems(onOpenSupport, onOpenDesktopWeb, onOpenBackup, onOpenAbout)(this) }
            Card(Modifier.fillMaxWidth()) {
                // toggleable makes the whole row flip darkMode. The Switch gets a null
                // onCheckedChange, so it only shows the state and a tap on it reaches the row.
                Row(
                    Modifier.fillMaxWidth().toggleable(darkMode, onValueChange = onDarkModeChange).padding(16.dp, 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.DarkMode, contentDescription = null, tint = Color(0xFF5C6BC0))
                    Spacer(Modifier.width(16.dp))
                    Text("ডার্ক মোড", Modifier.weight(1f))
                    Switch(darkMode, onCheckedChange = null)
                }
                ItemDivider()
                // Logout calls onLogout directly, with no confirmation step on this screen.
                MoreMenuItem(Icons.AutoMirrored.Filled.Logout, "লগআউট", Color(0xFFE53935), onClick = onLogout)
            }
        }
    }
}
