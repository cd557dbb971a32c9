/*
 * Starts a Telegram login with a bodiless POST and returns the auth code and deep link, in that
 * order.
 */
package date.barhan.vpnportal.data

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun requestTelegramAuthRequest(): Pair<String, String> {
    val url = URL("${VPNPortalAPI.baseUrl}/auth/telegram/request")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.connectTimeout = 6000
    conn.readTimeout = 6000

    // Reading the status sends the request, and any non-200 throws without reading the error body.
    val code = conn.responseCode
    if (code != 200) {
        throw Exception("Ошибка запроса Telegram-авторизации")
    }

    val resp = JSONObject(VPNPortalAPI.readStream(conn.inputStream))
    return Pair(resp.getString("auth_code"), resp.getString("deep_link"))
}
