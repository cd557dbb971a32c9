/*
 * Fetches the tariff list without an authorization header and maps each entry to a TariffItem on
 * the IO dispatcher.
 */
package date.barhan.vpnportal.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun getTariffs(): List<TariffItem> = withContext(Dispatchers.IO) {
    val conn = (URL("${VPNPortalAPI.baseUrl}/tariffs").openConnection() as HttpURLConnection)

    // Unlike the other fetchers, a non-200 status returns an empty list instead of throwing.
    if (conn.responseCode != 200) return@withContext emptyList()

    val resp = JSONObject(VPNPortalAPI.readStream(conn.inputStream))
    val arr = resp.optJSONArray("tariffs") ?: JSONArray()

    val list = mutableListOf<TariffItem>()
    for (i in 0 until arr.length()) {
        // The id, name, price and duration_days fields are required; description defaults to an
        // empty string.
        val t = arr.getJSONObject(i)
        list.add(
            TariffItem(
                id = t.getInt("id"),
                name = t.getString("name"),
                price = t.getDouble("price"),
                durationDays = t.getInt("duration_days"),
                description = t.optString("description", "")
            )
        )
    }
    list
}
