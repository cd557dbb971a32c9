/*
 * Fetches the admin client list, optionally filtered by a search text, and turns each JSON entry
 * into an AdminUserItem; the call runs on the IO dispatcher and throws on any status but 200.
 */
package date.barhan.vpnportal.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun getAdminUsers(query: String, token: String): List<AdminUserItem> = withContext(Dispatchers.IO) {
    // An empty query omits the q parameter entirely; a non-empty one is URL-encoded as UTF-8, so
    // "a b&c" is sent as q=a+b%26c.
    val url = if (query.isNotEmpty()) {
        "${VPNPortalAPI.baseUrl}/admin/users?q=${URLEncoder.encode(query, "UTF-8")}"
    } else {
        "${VPNPortalAPI.baseUrl}/admin/users"
    }
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.setRequestProperty("Authorization", "Bearer $token")

    if (conn.responseCode != 200) {
        throw Exception("Ошибка загрузки клиентов")
    }

    val resp = JSONObject(VPNPortalAPI.readStream(conn.inputStream))
    // A missing "users" array yields an empty result rather than an error.
    val usersArray = resp.optJSONArray("users") ?: JSONArray()

    val users = mutableListOf<AdminUserItem>()
    for (i in 0 until usersArray.length()) {
        // In org.json, isNull is also true for a missing key, so absent nickname, subscription_end
        // and telegram_id become null as well.
        val u = usersArray.getJSONObject(i)
        // Only id and username are required; other fields fall back to defaults. A JSON null becomes
        // null rather than the text "null" or a failure in getInt.
        users.add(
            AdminUserItem(
                id = u.getInt("id"),
                username = u.getString("username"),
                nickname = if (u.isNull("nickname")) null else u.getString("nickname"),
                role = u.optString("role", "user"),
                vpnEnabled = u.optBoolean("vpn_enabled", true),
                subscriptionEnd = if (u.isNull("subscription_end")) null else u.getString("subscription_end"),
                daysLeft = if (u.has("days_left") && !u.isNull("days_left")) u.getInt("days_left") else null,
                telegramId = if (u.isNull("telegram_id")) null else u.getString("telegram_id"),
                devicesCount = u.optInt("devices_count", 0)
            )
        )
    }
    users
}
