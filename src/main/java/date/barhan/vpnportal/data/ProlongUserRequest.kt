/*
 * Asks the server to extend a user's access by a number of days, sending the count as JSON with a
 * bearer token.
 */
package date.barhan.vpnportal.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun prolongUserRequest(
    userId: Int,
    token: String,
    days: Int,
) {
    val conn = URL("${VPNPortalAPI.baseUrl}/admin/users/$userId/prolong").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.doOutput = true
    val json = JSONObject()
    json.put("days", days)
    OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
    // Any status other than exactly 200 throws a fixed message, and the response body is never
    // read.
    if (conn.responseCode != 200) {
        throw Exception("Ошибка продления")
    }
}
