package xray

import android.os.ParcelFileDescriptor
import org.json.JSONObject
import java.io.FileInputStream

/**
 * Stand-in for the xray VPN core (a native library no registry serves). It opens no network
 * connection (the app's nodes are fixed IP addresses), so rx stays 0; tx counts what the apps send.
 */
object XrayCore {
    @Volatile var rxBytes = 0L
        private set
    @Volatile var txBytes = 0L
        private set
    @Volatile private var worker: Thread? = null

    /** Refuses (IllegalArgumentException) a config without a vless outbound with address, port, user id. */
    @Synchronized
    fun start(configJson: String, tun: ParcelFileDescriptor) {
        val outs = runCatching { JSONObject(configJson).getJSONArray("outbounds") }.getOrNull()
        require(outs != null && (0 until outs.length()).any { i ->
            runCatching {
                val o = outs.getJSONObject(i)
                val v = o.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
                o.getString("protocol") == "vless" && v.getString("address").isNotBlank() &&
                    v.getInt("port") > 0 && v.getJSONArray("users").getJSONObject(0).getString("id").isNotBlank()
            }.getOrDefault(false)
        }) { "Конфигурация без VLESS outbound с адресом, портом и id пользователя" }
        stop()
        rxBytes = 0L
        txBytes = 0L
        val input = FileInputStream(tun.fileDescriptor)
        val t = Thread {
            val buf = ByteArray(32 * 1024)
            try {
                while (worker === Thread.currentThread()) {
                    val n = input.read(buf)
                    // A tun device blocks when idle; a file-backed pipe (Robolectric) gives EOF, so wait.
                    if (n > 0) txBytes += n else Thread.sleep(20)
                }
            } catch (_: Exception) { // interface closed, or stopped while waiting
            }
        }
        t.isDaemon = true
        worker = t
        t.start()
    }

    /** Ends the reader; the service closes the interface itself. */
    @Synchronized
    fun stop() {
        worker?.interrupt()
        worker = null
    }
}
