/*
 * Signs in by POSTing the username and password as a JSON body and returns the session token with
 * the parsed user profile; it runs on the IO dispatcher with 8000 ms timeouts and throws on any
 * non-200 status.
 */
package date.barhan.vpnportal.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun login(user: String, pass: String): Pair<String, UserProfile> = withContext(Dispatchers.IO) {
    val conn = (URL("${VPNPortalAPI.baseUrl}/auth/login").openConnection() as HttpURLConnection).apply {
        requestMethod = "POST"
        setRequestProperty("Content-Type", "application/json")
        doOutput = true
        connectTimeout = 8000
        readTimeout = 8000
    }

    val body = JSONObject().apply {
        put("username", user)
        put("password", pass)
    }

    // The body must be written and the writer closed before responseCode is read, because reading
    // it completes the request.
    OutputStreamWriter(conn.outputStream).use { writer ->
        writer.write(body.toString())
    }

    if (conn.responseCode != 200) {
        // The server reports failures as {"error": "..."}; fall back to the status code otherwise
        val err = VPNPortalAPI.readStream(conn.errorStream ?: conn.inputStream)
        val msg = try {
            JSONObject(err).getString("error")
        } catch (e: Exception) {
            "Ошибка входа (${conn.responseCode})"
        }
        throw Exception(msg)
    }

    val resp = JSONObject(VPNPortalAPI.readStream(conn.inputStream))
    // A 200 reply must contain both token and user, or the getters throw.
    val token = resp.getString("token")
    val u = VPNPortalAPI.parseUser(resp.getJSONObject("user"))
    Pair(token, u)
}
