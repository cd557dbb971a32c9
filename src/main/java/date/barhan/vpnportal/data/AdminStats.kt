/*
 * Holds user and subscription counts alongside a list of per-node statuses.
 */
package date.barhan.vpnportal.data

data class AdminStats(
    val totalUsers: Int,
    val activeSubscriptions: Int,
    val nodes: List<NodeStatus>,
)
