/*
 * Registers an account by posting credentials as JSON, then returns the session token paired with
 * the profile parsed from the reply's user object. Failures become exceptions carrying the
 * server's error text when it can be read.
 */
package date.barhan.vpnportal.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun registerRequest(
    user: String,
    pass: String,
    nickname: String,
): Pair<String, UserProfile> {
    val url = URL("${VPNPortalAPI.baseUrl}/auth/register")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.doOutput = true
    conn.connectTimeout = 8000
    conn.readTimeout = 8000

    val json = JSONObject()
    json.put("username", user)
    json.put("password", pass)
    // A blank nickname is left out of the body entirely rather than sent empty.
    if (nickname.isNotBlank()) json.put("nickname", nickname)

    OutputStreamWriter(conn.outputStream).use { writer ->
        writer.write(json.toString())
    }

    val code = conn.responseCode
    if (code != 200) {
        // Failed responses normally carry their body on the error stream; the input stream is used
        // only when that is null.
        val errText = VPNPortalAPI.readStream(conn.errorStream ?: conn.inputStream)
        // If the body isn't JSON or has no error field, a fixed text with the status code is used
        // instead, for example one ending in (409).
        val msg = try {
            JSONObject(errText).getString("error")
        } catch (e: Exception) {
            "Ошибка регистрации ($code)"
        }
        throw Exception(msg)
    }

    val resp = JSONObject(VPNPortalAPI.readStream(conn.inputStream))
    val token = resp.getString("token")
    val u = VPNPortalAPI.parseUser(resp.getJSONObject("user"))
    return Pair(token, u)
}
