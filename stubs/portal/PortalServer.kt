// STAND-IN for the VPN portal's HTTP API: the real portal server cannot be had here. It keeps accounts, tokens,
// codes and devices in memory, seeded from stubs/portal/seed.json, and does the work from what it is sent.
// The tests start it in-process on a free port; the README's start command runs main() below on localhost.
// One route is not the portal's own: POST /auth/telegram/confirm stands in for the Telegram bot.
package portal

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private class Fail(val code: Int, msg: String) : Exception(msg)

private class User(
    val id: Int, val username: String, var password: String, val nickname: String?, val role: String,
    val isAdmin: Boolean, val isSuper: Boolean, var vpnEnabled: Boolean, var subEnd: LocalDate?, val telegramId: String?,
)

private class Device(val id: Int, val userId: Int, val name: String, val protocol: String, val link: String?, val conf: String?)

private class Node(val name: String, val type: String, val host: String, val port: Int, val online: Boolean,
                   val pbk: String, val sni: String, val serverPub: String)

private class TgCode(val created: Instant, var userId: Int? = null)

private val PROTOCOLS = listOf("vless", "awg", "wg")

class PortalServer(seedPath: String = "stubs/portal/seed.json", val codeTtlSeconds: Long = 300) {
    /** E-mail → last code sent: stands for the mailbox (the code is also printed on the console). */
    val outbox: MutableMap<String, String> = ConcurrentHashMap()

    private val rnd = SecureRandom()
    private val users = mutableListOf<User>()
    private val devices = mutableListOf<Device>()
    private val nodes = mutableListOf<Node>()
    private val tariffs: JSONArray
    private val tokens = HashMap<String, Int>()
    private val otps = HashMap<String, String>()
    private val tgCodes = HashMap<String, TgCode>()
    private var server: HttpServer? = null

    init {
        val seed = JSONObject(File(seedPath).readText())
        val ns = seed.getJSONArray("nodes")
        for (i in 0 until ns.length()) ns.getJSONObject(i).let {
            nodes += Node(it.getString("name"), it.getString("type"), it.getString("host"), it.getInt("port"),
                it.optBoolean("online", true), it.optString("pbk"), it.optString("sni"), x25519().second)
        }
        tariffs = seed.getJSONArray("tariffs")
        val start = LocalDate.now()
        val us = seed.getJSONArray("users")
        for (i in 0 until us.length()) {
            val o = us.getJSONObject(i)
            val u = User(i + 1, o.getString("username"), o.getString("password"), str(o, "nickname"),
                o.optString("role", "user"), o.optBoolean("is_admin"), o.optBoolean("is_superadmin"),
                o.optBoolean("vpn_enabled", true),
                if (o.isNull("subscription_days")) null else start.plusDays(o.getLong("subscription_days")),
                str(o, "telegram_id"))
            users += u
            val ds = o.optJSONArray("devices") ?: JSONArray()
            for (k in 0 until ds.length()) ds.getJSONObject(k).let { addDevice(u, it.getString("device_name"), it.getString("protocol")) }
        }
    }

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.executor = Executors.newCachedThreadPool()
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.let { it.stop(0); (it.executor as ExecutorService).shutdownNow() }
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val (code, out) = try {
            val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            200 to synchronized(this) { route(ex, ex.requestURI.path.trimEnd('/'), body) }
        } catch (e: Fail) {
            e.code to err(e.message)
        } catch (e: JSONException) {
            400 to err("Некорректный запрос")
        } catch (e: Exception) {
            500 to err("Внутренняя ошибка сервера")
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, path: String, b: JSONObject): JSONObject {
        when ("${ex.requestMethod} $path") {
            "GET /health" -> return JSONObject().put("status", "ok")
            "GET /tariffs" -> return JSONObject().put("tariffs", tariffs)
            "POST /auth/login" -> {
                val name = b.optString("username").trim()
                val u = users.find { it.username.equals(name, true) && it.password == b.optString("password") }
                    ?: throw Fail(401, "Неверный логин или пароль")
                return session(u)
            }
            "POST /auth/register" -> {
                val name = b.optString("username").trim()
                val pass = b.optString("password")
                if (name.isEmpty() || pass.isEmpty()) throw Fail(400, "Укажите логин и пароль")
                if (users.any { it.username.equals(name, true) }) throw Fail(409, "Этот логин уже занят")
                val u = User(users.maxOf { it.id } + 1, name, pass, str(b, "nickname")?.trim()?.ifEmpty { null },
                    "user", false, false, true, null, null)
                users += u
                return session(u)
            }
            "POST /auth/otp/request" -> {
                val u = byEmail(b)
                val code = "%06d".format(rnd.nextInt(1_000_000))
                otps[u.username] = code
                outbox[u.username] = code
                println("[portal] e-mail code for ${u.username}: $code")
                return JSONObject().put("message", "Код отправлен на ${u.username}")
            }
            "POST /auth/otp/verify" -> {
                val u = byEmail(b)
                if (otps[u.username] != b.optString("code").trim()) throw Fail(400, "Неверный или уже использованный код")
                otps.remove(u.username)
                str(b, "new_password")?.takeIf { it.isNotBlank() }?.let { u.password = it }
                return session(u)
            }
            "POST /auth/telegram/request" -> {
                val code = hex(8)
                tgCodes[code] = TgCode(Instant.now())
                return JSONObject().put("auth_code", code)
                    .put("deep_link", "tg://resolve?domain=sample_signin_helper&start=$code")
            }
            "POST /auth/telegram/check" -> {
                val code = b.optString("auth_code")
                val t = tgCodes[code] ?: return JSONObject().put("status", "rejected").put("error", "Неизвестный код авторизации")
                if (expired(t)) return JSONObject().put("status", "expired")
                val uid = t.userId ?: return JSONObject().put("status", "pending")
                tgCodes.remove(code)
                return session(users.first { it.id == uid }).put("status", "confirmed")
            }
            "POST /auth/telegram/confirm" -> {
                val t = tgCodes[b.optString("auth_code")] ?: throw Fail(404, "Неизвестный код авторизации")
                if (expired(t)) throw Fail(400, "Срок действия кода истёк")
                val tid = b.optString("telegram_id").trim()
                val u = users.find { it.telegramId == tid } ?: throw Fail(404, "Аккаунт с таким Telegram не найден")
                t.userId = u.id
                return JSONObject().put("message", "Вход подтверждён")
            }
            "GET /client/profile" -> {
                val u = auth(ex)
                val ds = JSONArray()
                devices.filter { it.userId == u.id }.forEach { ds.put(deviceJson(it)) }
                return JSONObject().put("user", userJson(u)).put("devices", ds)
            }
            "POST /client/devices" -> {
                val u = auth(ex)
                val name = b.optString("device_name").trim()
                val proto = b.optString("protocol").trim()
                if (name.isEmpty()) throw Fail(400, "Укажите название устройства")
                if (proto !in PROTOCOLS) throw Fail(400, "Неизвестный протокол")
                return JSONObject().put("device", deviceJson(addDevice(u, name, proto)))
            }
            "GET /admin/users" -> {
                admin(ex)
                val q = ex.requestURI.rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("q=") }
                    ?.let { URLDecoder.decode(it.substring(2), Charsets.UTF_8) }.orEmpty().trim()
                val arr = JSONArray()
                users.filter { u -> q.isEmpty() || listOfNotNull(u.username, u.nickname, u.telegramId).any { it.contains(q, true) } }
                    .forEach { arr.put(userJson(it, admin = true)) }
                return JSONObject().put("users", arr)
            }
            "GET /admin/stats" -> {
                admin(ex)
                val today = LocalDate.now()
                val arr = JSONArray()
                nodes.forEach { n ->
                    arr.put(JSONObject().put("name", n.name).put("type", n.type).put("port", n.port.toString())
                        .put("online", n.online).put("profiles_count", devices.count { it.protocol == n.type }))
                }
                return JSONObject().put("total_users", users.size)
                    .put("active_subscriptions", users.count { it.subEnd?.let { e -> !e.isBefore(today) } == true })
                    .put("nodes", arr)
            }
        }
        val m = Regex("/admin/users/(\\d+)/(prolong|status)").matchEntire(path)
        if (ex.requestMethod == "POST" && m != null) {
            admin(ex)
            val u = users.find { it.id.toString() == m.groupValues[1] } ?: throw Fail(404, "Пользователь не найден")
            if (m.groupValues[2] == "prolong") {
                val days = b.optInt("days")
                if (days <= 0) throw Fail(400, "Укажите число дней")
                val today = LocalDate.now()
                u.subEnd = (u.subEnd?.takeIf { !it.isBefore(today) } ?: today).plusDays(days.toLong())
            } else u.vpnEnabled = b.getBoolean("vpn_enabled")
            return JSONObject().put("user", userJson(u, admin = true))
        }
        throw Fail(404, "Не найдено")
    }

    private fun session(u: User): JSONObject {
        val token = hex(24)
        tokens[token] = u.id
        return JSONObject().put("token", token).put("user", userJson(u))
    }

    private fun auth(ex: HttpExchange): User {
        val h = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val id = if (h.startsWith("Bearer ")) tokens[h.substring(7).trim()] else null
        return users.find { it.id == id } ?: throw Fail(401, "Требуется авторизация")
    }

    private fun admin(ex: HttpExchange) = auth(ex).also { if (!it.isAdmin && !it.isSuper) throw Fail(403, "Недостаточно прав") }

    private fun byEmail(b: JSONObject): User {
        val email = b.optString("email").trim()
        return users.find { it.username.equals(email, true) } ?: throw Fail(404, "Пользователь с такой почтой не найден")
    }

    private fun expired(t: TgCode) = Instant.now().isAfter(t.created.plusSeconds(codeTtlSeconds))

    private fun addDevice(u: User, name: String, proto: String): Device {
        val n = nodes.find { it.type == proto } ?: throw Fail(503, "Нет узла для протокола $proto")
        val id = (devices.maxOfOrNull { it.id } ?: 0) + 1
        val d = if (proto == "vless") {
            val tag = URLEncoder.encode(name, Charsets.UTF_8).replace("+", "%20")
            Device(id, u.id, name, proto, "vless://${UUID.randomUUID()}@${n.host}:${n.port}?security=reality&pbk=${n.pbk}" +
                "&sni=${n.sni}&sid=${hex(4)}&flow=xtls-rprx-vision&fp=chrome#$tag", null)
        } else {
            val conf = """
                [Interface]
                PrivateKey = ${x25519().first}
                Address = 10.8.${id / 250}.${id % 250 + 2}/32
                DNS = 1.1.1.1

                [Peer]
                PublicKey = ${n.serverPub}
                Endpoint = ${n.host}:${n.port}
                AllowedIPs = 0.0.0.0/0
                PersistentKeepalive = 25
            """.trimIndent() + "\n"
            Device(id, u.id, name, proto, null, conf)
        }
        devices += d
        return d
    }

    private fun userJson(u: User, admin: Boolean = false): JSONObject {
        val o = JSONObject().put("id", u.id).put("username", u.username)
            .put("nickname", u.nickname ?: JSONObject.NULL).put("role", u.role)
        if (admin) o.put("devices_count", devices.count { it.userId == u.id })
        else o.put("is_admin", u.isAdmin).put("is_superadmin", u.isSuper)
        val left = u.subEnd?.let { maxOf(0L, ChronoUnit.DAYS.between(LocalDate.now(), it)) }
        return o.put("vpn_enabled", u.vpnEnabled).put("subscription_end", u.subEnd?.toString() ?: JSONObject.NULL)
            .put("days_left", left ?: JSONObject.NULL).put("telegram_id", u.telegramId ?: JSONObject.NULL)
    }

    private fun deviceJson(d: Device) = JSONObject().put("id", d.id).put("device_name", d.name).put("protocol", d.protocol)
        .put("vless_link", d.link ?: JSONObject.NULL).put("wireguard_conf", d.conf ?: JSONObject.NULL)

    private fun hex(bytes: Int) = ByteArray(bytes).also { rnd.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** A fresh X25519 pair as WireGuard writes it: (private, public), each the raw 32 bytes in base64. */
    private fun x25519(): Pair<String, String> = KeyPairGenerator.getInstance("X25519").generateKeyPair()
        .let { raw(it.private.encoded) to raw(it.public.encoded) }

    private fun raw(k: ByteArray) = Base64.getEncoder().encodeToString(k.copyOfRange(k.size - 32, k.size))

    private fun str(o: JSONObject, k: String) = if (o.isNull(k)) null else o.getString(k)

    private fun err(msg: String?) = JSONObject().put("error", msg ?: "Ошибка")
}

fun main(args: Array<String>) {
    val server = PortalServer(codeTtlSeconds = args.getOrNull(1)?.toLong() ?: 300)
    val port = server.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Portal stand-in: http://127.0.0.1:$port (codes live ${server.codeTtlSeconds} s); Ctrl+C stops it")
}
