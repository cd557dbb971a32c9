/*
 * Sends the negation of the user's current vpnEnabled flag to the API, then reloads the users and
 * clears the selection. If the API call throws, both steps are skipped.
 */
package date.barhan.vpnportal.ui

import androidx.compose.runtime.MutableState
import date.barhan.vpnportal.data.AdminUserItem
import date.barhan.vpnportal.data.VPNPortalAPI

suspend fun adminCrmToggleUserStatus(
    token: String,
    user: AdminUserItem,
    loadUsers: () -> Unit,
    selectedUser: MutableState<AdminUserItem?>,
) {
    VPNPortalAPI.toggleUserStatus(token, user.id, !user.vpnEnabled)
    loadUsers()
    // Clear the selection once the list is refreshed
    selectedUser.value = null
}
