/*
 * Lists the VPN protocols with their wire code and display texts, and maps a code from the server
 * back to an entry.
 */
package date.barhan.vpnportal.data

enum class VPNProtocol(val code: String, val title: String, val shortBadge: String, val desc: String) {
    VLESS("vless", "VLESS Reality", "⚡ Reality", "Максимальная маскировка под HTTPS (обход ТСПУ/РКН)"),
    AWG("awg", "AmneziaWG", "🛡️ AWG", "WireGuard с защитой от DPI и обфускацией пакетов"),
    WG("wg", "WireGuard", "🚀 WG", "Классический высокоскоростной протокол WireGuard");

    companion object {
        fun fromCode(code: String): VPNProtocol {
            // An unknown or empty code falls back to VLESS instead of failing.
            return values().find { it.code == code } ?: VLESS
        }
    }
}
