/*
 * Sends an authenticated POST that sets one user's vpn_enabled flag on the portal server, and
 * throws when the reply is not HTTP 200.
 */
package date.barhan.vpnportal.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal fun toggleUserStatusRequest(userId: Int, token: String, enabled: Boolean) {
    val url = URL("${VPNPortalAPI.baseUrl}/admin/users/$userId/status")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.doOutput = true
    val json = JSONObject()
    json.put("vpn_enabled", enabled)
    OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
    // Reading responseCode sends the written body; any other status, including other 2xx codes,
    // throws a generic message without the server's error text.
    if (conn.responseCode != 200) {
        throw Exception("Ошибка изменения статуса")
    }
}
