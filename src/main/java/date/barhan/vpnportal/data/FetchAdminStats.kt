/*
 * Loads admin dashboard statistics with a bearer token on the IO dispatcher and maps the JSON
 * reply to an AdminStats of totals plus one NodeStatus per node; a non-200 reply throws.
 */
package date.barhan.vpnportal.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun getAdminStats(token: String): AdminStats = withContext(Dispatchers.IO) {
    val conn = (URL("${VPNPortalAPI.baseUrl}/admin/stats").openConnection() as HttpURLConnection).apply {
        setRequestProperty("Authorization", "Bearer $token")
    }

    if (conn.responseCode != 200) {
        throw Exception("Ошибка статистики")
    }

    val resp = JSONObject(VPNPortalAPI.readStream(conn.inputStream))
    // A missing or non-array "nodes" field gives an empty list, but each node entry must carry all
    // five fields or getString/getInt/getBoolean throws.
    val arr = resp.optJSONArray("nodes") ?: JSONArray()
    val nodes = mutableListOf<NodeStatus>()
    for (i in 0 until arr.length()) {
        val n = arr.getJSONObject(i)
        nodes.add(
            NodeStatus(
                name = n.getString("name"),
                type = n.getString("type"),
                port = n.getString("port"),
                online = n.getBoolean("online"),
                profilesCount = n.getInt("profiles_count")
            )
        )
    }
    // Totals fall back to 0 when absent.
    AdminStats(
        totalUsers = resp.optInt("total_users", 0),
        activeSubscriptions = resp.optInt("active_subscriptions", 0),
        nodes = nodes
    )
}
