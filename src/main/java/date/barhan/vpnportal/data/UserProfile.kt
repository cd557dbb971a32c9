/*
 * Immutable user record whose roleLabel turns its flags into one display role.
 */
package date.barhan.vpnportal.data

data class UserProfile(
    val id: Int,
    val username: String,
    val nickname: String?,
    val role: String?,
    val isAdmin: Boolean,
    val isSuperadmin: Boolean,
    val vpnEnabled: Boolean,
    val subscriptionEnd: String?,
    val daysLeft: Int?,
    val telegramId: String?
) {
    /**
     * First match wins, so isSuperadmin and isAdmin both true gives SUPERADMIN; a null or other
     * role gives CLIENT.
     */
    val roleLabel: String get() = when {
        isSuperadmin -> "SUPERADMIN"
        isAdmin -> "ADMIN"
        role == "moderator" -> "MODERATOR"
        else -> "CLIENT"
    }
}
