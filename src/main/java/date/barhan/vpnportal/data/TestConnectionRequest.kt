/*
 * Checks whether an entered address hosts the API by normalizing it into a base URL and probing
 * its tariffs endpoint. It returns success, a readable status message and a ping in milliseconds.
 */
package date.barhan.vpnportal.data

import java.net.HttpURLConnection
import java.net.URL

internal suspend fun testConnectionRequest(candidateUrl: String): Triple<Boolean, String, Int> {
    val startTime = System.currentTimeMillis()
    // Normalize the entered address to a full API base URL.
    var domain = candidateUrl.trim()
    if (domain.isBlank()) {
        domain = "https://server.example"
    }
    // Input without a scheme gets https, and trailing slashes are then removed.
    if (!domain.startsWith("http://") && !domain.startsWith("https://")) {
        domain = "https://$domain"
    }
    domain = domain.trimEnd('/')

    // The API path is appended only when absent, so a full base URL isn't doubled.
    val testBase = if (domain.endsWith("/vpn/api/v1")) {
        domain
    } else {
        "$domain/vpn/api/v1"
    }

    return try {
        val testUrl = URL("$testBase/tariffs")
        val conn = testUrl.openConnection() as HttpURLConnection
        conn.connectTimeout = 4000
        conn.readTimeout = 4000
        val code = conn.responseCode
        val endTime = System.currentTimeMillis()
        // Ping counts from the start of the call and is floored at 15; failures report 0.
        val ping = (endTime - startTime).toInt().coerceAtLeast(15)

        if (code in 200..299) {
            Triple(true, "Сервер доступен (HTTP $code)", ping)
        } else {
            Triple(false, "Сервер ответил с кодом $code", 0)
        }
    } catch (e: Exception) {
        Triple(false, "Не удалось подключиться: ${e.localizedMessage ?: "Таймаут"}", 0)
    }
}
