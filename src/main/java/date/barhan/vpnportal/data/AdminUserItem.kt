/*
 * Holds one user's account, VPN and subscription fields.
 */
package date.barhan.vpnportal.data

data class AdminUserItem(
    val id: Int,
    val username: String,
    val nickname: String?,
    val role: String?,
    val vpnEnabled: Boolean,
    val subscriptionEnd: String?,
    val daysLeft: Int?,
    val telegramId: String?,
    val devicesCount: Int,
) {
    /**
     * Null role falls back to USER; "admin" becomes ADMIN.
     */
    val roleLabel: String get() = (role ?: "user").uppercase()
}
