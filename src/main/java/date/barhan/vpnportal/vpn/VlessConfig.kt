package date.barhan.vpnportal.vpn

import android.net.Uri
import android.util.Log

/**
 * Парсит ссылку формата vless://uuid@host:port?params#name
 * и извлекает все нужные параметры подключения.
 */
data class VlessConfig(
    val uuid: String,
    val host: String,
    val port: Int,
    val publicKey: String,   // pbk = REALITY public key
    val sni: String,
    val shortId: String,     // sid
    val flow: String,        // xtls-rprx-vision
    val fingerprint: String  // fp
) {
    companion object {
        private const val TAG = "VlessConfigParser"

        /**
         * Парсит строку вида:
         * vless://uuid@host:port?security=reality&pbk=...&sni=...&sid=...&flow=xtls-rprx-vision#name
         */
        fun parse(link: String): VlessConfig? {
            // Any exception raised while parsing is caught below, logged, and turned into a null
            // result, so callers only need a null check.
            return try {
                val trimmed = link.trim()
                if (!trimmed.startsWith("vless://")) {
                    Log.w(TAG, "Not a VLESS link: $trimmed")
                    return null
                }

                val uri = Uri.parse(trimmed)
                // uri.userInfo работает для стандартного формата
                val uuid = uri.userInfo ?: run {
                    // Если userInfo не распарсился, берём всё до '@' вручную
                    val withoutScheme = trimmed.removePrefix("vless://")
                    val atIndex = withoutScheme.indexOf('@')
                    // A link without '@' has no id part, so parsing stops with null rather than
                    // taking the whole remainder as the uuid.
                    if (atIndex == -1) return null
                    withoutScheme.substring(0, atIndex)
                }

                val host = uri.host ?: ""
                // Uri.port is -1 when the authority has no explicit port, so the default of 443
                // applies.
                val port = if (uri.port > 0) uri.port else 443

                // Если host пустой — парсим вручную
                val actualHost: String
                val actualPort: Int
                if (host.isEmpty()) {
                    val afterUuid = trimmed.substringAfter('@')
                    // отрезаем "?..." и "#..."
                    val hostPort = afterUuid
                        .substringBefore('?')
                        .substringBefore('#')
                    val parts = hostPort.split(':')
                    actualHost = parts[0]
                    actualPort = if (parts.size > 1) parts[1].toIntOrNull() ?: 443 else port
                } else {
                    actualHost = host
                    actualPort = port
                }

                // Query-параметры через Android Uri
                val publicKey = uri.getQueryParameter("pbk") ?: ""
                // When the link has no sni parameter, the resolved host is used as the server
                // name.
                val sni = uri.getQueryParameter("sni") ?: actualHost
                val shortId = uri.getQueryParameter("sid") ?: ""
                val flow = uri.getQueryParameter("flow") ?: "xtls-rprx-vision"
                val fingerprint = uri.getQueryParameter("fp") ?: "chrome"

                VlessConfig(
                    uuid = uuid,
                    host = actualHost,
                    port = actualPort,
                    publicKey = publicKey,
                    sni = sni,
                    shortId = shortId,
                    flow = flow,
                    fingerprint = fingerprint
                )
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing VLESS link: ${e.message}", e)
                null
            }
        }
    }
}
