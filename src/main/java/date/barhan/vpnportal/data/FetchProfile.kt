/*
 * Loads the token holder's profile, pairing the user from VPNPortalAPI.parseUser with the devices
 * mapped to DeviceProfile. It runs on the IO dispatcher with 8000 ms connect and read timeouts; a
 * non-200 status throws with the code in the message.
 */
package date.barhan.vpnportal.data

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

suspend fun getProfile(token: String): Pair<UserProfile, List<DeviceProfile>> = withContext(Dispatchers.IO) {
    val conn = (URL("${VPNPortalAPI.baseUrl}/client/profile").openConnection() as HttpURLConnection).apply {
        setRequestProperty("Authorization", "Bearer $token")
        connectTimeout = 8000
        readTimeout = 8000
    }

    if (conn.responseCode != 200) {
        throw Exception("Не удалось загрузить профиль (код ${conn.responseCode})")
    }

    val resp = JSONObject(VPNPortalAPI.readStream(conn.inputStream))
    val user = VPNPortalAPI.parseUser(resp.getJSONObject("user"))
    // A missing "devices" field gives an empty list, while a missing "user" object makes
    // getJSONObject throw.
    val devArray = resp.optJSONArray("devices") ?: JSONArray()

    val devices = mutableListOf<DeviceProfile>()
    for (i in 0 until devArray.length()) {
        // Absent or null link and config fields become null, since isNull is true for missing
        // keys.
        val d = devArray.getJSONObject(i)
        devices.add(
            DeviceProfile(
                id = d.getInt("id"),
                deviceName = d.getString("device_name"),
                protocol = VPNProtocol.fromCode(d.getString("protocol")),
                vlessLink = if (d.isNull("vless_link")) null else d.getString("vless_link"),
                wireguardConf = if (d.isNull("wireguard_conf")) null else d.getString("wireguard_conf")
            )
        )
    }

    Pair(user, devices)
}
