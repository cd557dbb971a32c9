/*
 * Wraps the HTTP calls a client makes to a VPN portal server. It keeps the selected server address
 * as shared mutable state and rebuilds a normalised base URL from it on every read. Every suspend
 * function switches to Dispatchers.IO before touching the network. Some requests are built inline
 * with HttpURLConnection and org.json, while others are delegated to package-level functions of
 * the same package. testConnection works only on the address it is given and never reads or
 * changes currentServer, so a candidate can be checked before it is stored.
 */
package date.barhan.vpnportal.data

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object VPNPortalAPI {
    const val DEFAULT_SERVER = "https://vpn.server.example"

    /**
     * Shared state read by baseUrl and getDisplayHost. Assigning it redirects every later request
     * here that builds its URL from baseUrl, such as checkTelegramAuth and createDevice.
     */
    var currentServer: String = DEFAULT_SERVER

    val baseUrl: String get() {
        var clean = currentServer.trim()
        if (clean.isBlank()) clean = DEFAULT_SERVER
        if (!clean.startsWith("http://") && !clean.startsWith("https://")) {
            clean = "https://$clean"
        }
        clean = clean.trimEnd(*charArrayOf())
        return if (clean.endsWith("")) clean else "$clean"
    }

    /** Чистый хост без протокола и пути — для отображения в UI */
    fun getDisplayHost(): String {
        var clean = currentServer
            .replace("https://", "")
            .replace("http://", "")
            .trimEnd(*charArrayOf())
        // убираем путь (всё после первого слеша)
        val slashIdx = clean.indexOf('/')
        if (slashIdx != -1) clean = clean.substring(0, slashIdx)
        return clean.ifBlank { "vpn.server.example" }
    }

    // ── Тест подключения ──────────────────────────────────────────────────────

    /**
     * Проверяет доступность сервера и нужен ли Basic Auth.
     * БЕЗ BASIC-АВТОРИЗАЦИИ.
     */
    suspend fun testConnection(candidateUrl: String): Triple<Boolean, String, Int> = withContext(Dispatchers.IO) {
        var clean = candidateUrl.trim()
        if (clean.isBlank()) return@withContext Triple(false, "Введите адрес сервера", 0)
        if (!clean.startsWith("http://") && !clean.startsWith("https://")) {
            clean = "https://$clean"
        }
        val url = clean.trimEnd('/')
        try {
            val connection = URL("$url/health").openConnection() as HttpURLConnection
            connection.requestMethod = "GET"
            connection.connectTimeout = 5000
            connection.readTimeout = 5000

            // Reading responseCode is what sends the request. The third element of the result is
            // the HTTP status, or 0 when no response was received or the input was blank.
            val code = connection.responseCode
            if (code == 200) {
                return@withContext Triple(true, "✓ Сервер доступен", 200)
            } else if (code == 401) {
                return@withContext Triple(false, "Сервер требует Basic Auth (не поддерживается)", 401)
            } else {
                return@withContext Triple(false, "Сервер отверг запрос (код $code)", code)
            }
        } catch (e: Exception) {
            // Exceptions are classified by substrings of their message, and the first matching
            // branch wins. A message that mentions both "SSL" and "timed out" is therefore
            // reported as a timeout. A null message becomes the generic text, which matches no
            // branch and is returned as is.
            val msg = e.message ?: "Неизвестная ошибка"
            return@withContext when {
                msg.contains("UnknownHost") || msg.contains("Unable to resolve") ->
                    Triple(false, "Не удалось разрешить IP-адрес сервера. Проверьте DNS, VPN или адрес хоста.", 0)
                msg.contains("timed out") || msg.contains("timeout") ->
                    Triple(false, "Сервер не отвечает. Проверьте адрес и доступность сервера.", 0)
                msg.contains("refused") || msg.contains("ECONNREFUSED") ->
                    Triple(false, "Соединение отклонено. Убедитесь, что сервер запущен и порт указан верно.", 0)
                msg.contains("SSL") || msg.contains("certificate") ->
                    Triple(false, "Ошибка SSL/TLS. Убедитесь, что сертификат корректен или используйте http://", 0)
                else -> Triple(false, msg, 0)
            }
        }
    }

    // ── Auth ──────────────────────────────────────────────────────────────────

    suspend fun login(user: String, pass: String): Pair<String, UserProfile> =
        withContext(Dispatchers.IO) {
            // The fully qualified name is needed because an unqualified login(user, pass) would
            // resolve to this member and call itself.
            date.barhan.vpnportal.data.login(user, pass)
        }

    suspend fun register(user: String, pass: String, nickname: String = ""): Pair<String, UserProfile> =
        withContext(Dispatchers.IO) {
            registerRequest(user, pass, nickname)
        }

    suspend fun requestOtp(email: String): String = withContext(Dispatchers.IO) {
        requestOtpRequest(email)
    }

    suspend fun verifyOtp(email: String, codeStr: String, newPassword: String = ""): Pair<String, UserProfile> =
        withContext(Dispatchers.IO) {
            verifyOtpRequest(email, codeStr, newPassword)
        }

    suspend fun requestTelegramAuth(): Pair<String, String> = withContext(Dispatchers.IO) {
        requestTelegramAuthRequest()
    }

    /**
     * Returns null while the server reports "pending", so the caller can call again later.
     * "confirmed" yields the token and the parsed user, and every other status throws.
     */
    suspend fun checkTelegramAuth(authCode: String): Pair<String, UserProfile>? = withContext(Dispatchers.IO) {
        val url = URL("$baseUrl/auth/telegram/check")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.setRequestProperty("Content-Type", "application/json")
        conn.doOutput = true
        conn.connectTimeout = 5000
        conn.readTimeout = 5000

        val body = JSONObject().apply {
            put("auth_code", authCode)
        }

        OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }

        val code = conn.responseCode
        if (code != 200) {
            // The error stream can be null, so the code falls back to the input stream. The
            // server's "error" field becomes the exception message, and if the body is not JSON
            // with that field, "Ошибка (code)" is used instead.
            val err = readStream(conn.errorStream ?: conn.inputStream)
            val msg = try {
                JSONObject(err).getString("error")
            } catch (e: Exception) {
                "Ошибка ($code)"
            }
            throw Exception(msg)
        }

        val resp = JSONObject(readStream(conn.inputStream))
        return@withContext when (resp.optString("status")) {
            "confirmed" -> {
                val tk = resp.getString("token")
                val u = parseUser(resp.getJSONObject("user"))
                Pair(tk, u)
            }
            "pending" -> null
            "expired" -> throw Exception("Срок действия запроса истек")
            "rejected" -> throw Exception(resp.optString("error", ""))
            else -> throw Exception(resp.optString("error", "Неизвестный статус авторизации"))
        }
    }

    // ── Профиль и устройства ──────────────────────────────────────────────────

    suspend fun getProfile(token: String): Pair<UserProfile, List<DeviceProfile>> =
        withContext(Dispatchers.IO) {
            date.barhan.vpnportal.data.getProfile(token)
        }

    suspend fun createDevice(token: String, name: String, proto: VPNProtocol): DeviceProfile =
        withContext(Dispatchers.IO) {
            // Authenticates with a Bearer token. Any non-200 status throws a fixed message without
            // reading the server's error body.
            val conn = (URL("$baseUrl/client/devices").openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer $token")
                doOutput = true
            }
            OutputStreamWriter(conn.outputStream).use {
                it.write(JSONObject().apply {
                    put("device_name", name)
                    put("protocol", proto.code)
                }.toString())
            }
            if (conn.responseCode != 200) throw Exception("Не удалось создать устройство")
            val d = JSONObject(readStream(conn.inputStream)).getJSONObject("device")
            // vlessLink and wireguardConf are null when the field is JSON null or absent. The
            // protocol string is mapped back through VPNProtocol.fromCode.
            DeviceProfile(
                id = d.getInt("id"),
                deviceName = d.getString("device_name"),
                protocol = VPNProtocol.fromCode(d.getString("protocol")),
                vlessLink = if (d.isNull("vless_link")) null else d.getString("vless_link"),
                wireguardConf = if (d.isNull("wireguard_conf")) null else d.getString("wireguard_conf"),
            )
        }

    // ── Admin ─────────────────────────────────────────────────────────────────
    suspend fun getTariffs(): List<TariffItem> = withContext(Dispatchers.IO) {
        date.barhan.vpnportal.data.getTariffs()
    }

    suspend fun getAdminUsers(token: String, query: String = ""): List<AdminUserItem> =
        withContext(Dispatchers.IO) {
            // The package-level function takes the query before the token, the reverse of this
            // method's parameter order.
            date.barhan.vpnportal.data.getAdminUsers(query, token)
        }

    suspend fun prolongUser(token: String, userId: Int, days: Int = 30) =
        withContext(Dispatchers.IO) {
            // The token and userId are passed in swapped order, and days defaults to 30 when the
            // caller omits it.
            prolongUserRequest(userId, token, days)
        }

    suspend fun toggleUserStatus(token: String, userId: Int, enabled: Boolean) =
        withContext(Dispatchers.IO) {
            toggleUserStatusRequest(userId, token, enabled)
        }

    suspend fun getAdminStats(token: String): AdminStats = withContext(Dispatchers.IO) {
        date.barhan.vpnportal.data.getAdminStats(token)
    }

    /**
     * id and username are required, and getInt or getString throws a JSONException if either is
     * missing. org.json's isNull is also true for absent keys, so a missing nickname,
     * subscription_end or telegram_id becomes null. Defaults apply otherwise: role "user", both
     * admin flags false, vpnEnabled true.
     */
    internal fun parseUser(u: JSONObject): UserProfile = UserProfile(
        id                = u.getInt("id"),
        username          = u.getString("username"),
        nickname          = if (u.isNull("nickname")) null else u.getString("nickname"),
        role              = u.optString("role", "user"),
        isAdmin           = u.optBoolean("is_admin",      false),
        isSuperadmin      = u.optBoolean("is_superadmin", false),
        vpnEnabled        = u.optBoolean("vpn_enabled", true),
        subscriptionEnd   = if (u.isNull("subscription_end")) null else u.getString("subscription_end"),
        daysLeft          = if (u.has("days_left") && !u.isNull("days_left")) u.getInt("days_left") else null,
        telegramId        = if (u.isNull("telegram_id")) null else u.getString("telegram_id"),
    )

    /**
     * Reads the whole stream into one String and closes it through use. It serves both success
     * bodies and error bodies.
     */
    internal fun readStream(stream: InputStream): String =
        BufferedReader(InputStreamReader(stream)).use { it.readText() }
}
