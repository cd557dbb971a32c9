/*
 * Asks the server to send a one-time code to an email address and returns the server's
 * confirmation text. Errors are turned into exceptions the same way as in registration.
 */
package date.barhan.vpnportal.data

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

internal suspend fun requestOtpRequest(email: String): String {
    val url = URL("${VPNPortalAPI.baseUrl}/auth/otp/request")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Content-Type", "application/json")
    conn.doOutput = true
    conn.connectTimeout = 8000
    conn.readTimeout = 8000

    val json = JSONObject()
    json.put("email", email)

    OutputStreamWriter(conn.outputStream).use { writer ->
        writer.write(json.toString())
    }

    // Only status 200 counts as success, so other 2xx codes also take the error path.
    val code = conn.responseCode
    if (code != 200) {
        val errText = VPNPortalAPI.readStream(conn.errorStream ?: conn.inputStream)
        val msg = try {
            JSONObject(errText).getString("error")
        } catch (e: Exception) {
            "Не удалось отправить код ($code)"
        }
        throw Exception(msg)
    }

    val resp = JSONObject(VPNPortalAPI.readStream(conn.inputStream))
    // A reply without a message field yields a fixed default text rather than an exception.
    return resp.optString("message", "Код отправлен на почту")
}
