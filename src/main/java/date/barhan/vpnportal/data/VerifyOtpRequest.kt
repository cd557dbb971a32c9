/*
 * Posts an email and one-time code, with an optional new password, to the OTP verify endpoint and
 * returns the session token paired with the parsed user profile. Failures throw, using the
 * server's error text when it can be read.
 */
package date.barhan.vpnportal.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

internal fun verifyOtpRequest(email: String, codeStr: String, newPassword: String): Pair<String, UserProfile> {
    val url = URL("${VPNPortalAPI.baseUrl}/auth/otp/verify")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.doOutput = true
    conn.connectTimeout = 8000
    conn.readTimeout = 8000

    val json = JSONObject()
    json.put("email", email)
    json.put("code", codeStr)
    // A blank password leaves out the new_password key entirely.
    if (newPassword.isNotBlank()) json.put("new_password", newPassword)

    OutputStreamWriter(conn.outputStream).use { writer -> writer.write(json.toString()) }
    val code = conn.responseCode
    if (code != 200) {
        // errorStream can be null, so the input stream is read instead.
        val err = VPNPortalAPI.readStream(conn.errorStream ?: conn.inputStream)
        // If the body is not JSON or has no error string, the message falls back to one carrying
        // the status code.
        val msg = try { JSONObject(err).getString("error") } catch (e: Exception) { "Ошибка проверки кода ($code)" }
        throw Exception(msg)
    }
    val resp = JSONObject(VPNPortalAPI.readStream(conn.inputStream))
    val token = resp.getString("token")
    val u = VPNPortalAPI.parseUser(resp.getJSONObject("user"))
    return Pair(token, u)
}
