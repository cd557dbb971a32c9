/*
 * Immutable VPN profile of one device; either config string may be null.
 */
package date.barhan.vpnportal.data

data class DeviceProfile(
    val id: Int,
    val deviceName: String,
    val protocol: VPNProtocol,
    val vlessLink: String?,
    val wireguardConf: String?
)
