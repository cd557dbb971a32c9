/*
 * Immutable record of one node's state, with its port kept as text.
 */
package date.barhan.vpnportal.data

data class NodeStatus(
    val name: String,
    val type: String,
    val port: String,
    val online: Boolean,
    val profilesCount: Int
)
