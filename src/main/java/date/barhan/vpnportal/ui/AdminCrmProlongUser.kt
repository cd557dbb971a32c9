/*
 * Prolongs the user by the given number of days through the API, then reloads the users and clears
 * the selection. If the API call throws, neither step runs.
 */
package date.barhan.vpnportal.ui

import androidx.compose.runtime.MutableState
import date.barhan.vpnportal.data.AdminUserItem
import date.barhan.vpnportal.data.VPNPortalAPI

suspend fun adminCrmProlongUser(
    token: String,
    user: AdminUserItem,
    days: Int,
    loadUsers: () -> Unit,
    selectedUser: MutableState<AdminUserItem?>,
) {
    VPNPortalAPI.prolongUser(token, user.id, days)
    loadUsers()
    // Clear the selection once the list is refreshed
    selectedUser.value = null
}
