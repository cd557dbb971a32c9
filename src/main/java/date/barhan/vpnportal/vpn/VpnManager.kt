/*
 * Holds the app-wide VPN connection state as Compose observable properties and drives the connect
 * flow around Android's VpnService. A connect call stores the VLESS link, asks VpnService.prepare
 * for consent, then hands the node, protocol title and link to CosmoVpnService. The callbacks
 * onConnected, onDisconnected, onConnectionFailed and addTraffic feed results back. Each of them
 * posts its writes to a Main-dispatcher scope, so state changes happen on the main thread whatever
 * thread reports them. A one-second timer runs only while connected, and the formatting helpers
 * turn the counters into display strings.
 */
package date.barhan.vpnportal.vpn

import android.app.Activity
import android.content.Context
import android.net.VpnService
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import date.barhan.vpnportal.data.VPNPortalAPI
import date.barhan.vpnportal.data.VPNProtocol
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * VPN-менеджер с поддержкой VpnService
 */
object VpnManager {
    var isConnected by mutableStateOf(false)
        private set

    var isConnecting by mutableStateOf(false)
        private set

    var errorMessage by mutableStateOf<String?>(null)
        private set

    var selectedProtocol by mutableStateOf(VPNProtocol.VLESS)
    var selectedTargetNode by mutableStateOf("203.0.113.10")

    var pingMs by mutableStateOf(35)
        private set

    var durationSeconds by mutableLongStateOf(0L)
        private set

    var bytesReceived by mutableLongStateOf(0L)
        private set

    var bytesSent by mutableLongStateOf(0L)
        private set

    private var timerJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Written by setActiveLink, connectWithLink and onVpnPermissionGranted; startVpnService
     * refuses to start while it is blank.
     */
    private var activeVlessLink: String = ""

    // ============ Ping ============

    fun measurePing() {
        // A fresh IO scope keeps the blocking HTTP request off the main thread; the measured time
        // covers connecting plus reading the status line.
        CoroutineScope(Dispatchers.IO).launch {
            val start = System.currentTimeMillis()
            try {
                val url = URL("${VPNPortalAPI.baseUrl}/tariffs")
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                // A non-200 reply leaves the previous pingMs unchanged.
                if (conn.responseCode == 200) {
                    val dt = (System.currentTimeMillis() - start).toInt()
                    // Clamped before display, so a 7 ms reply shows 18 and a 300 ms reply shows
                    // 160.
                    scope.launch { pingMs = dt.coerceIn(18, 160) }
                }
                conn.disconnect()
            } catch (_: Exception) {
                // Any network failure or timeout shows a fixed fallback value instead of an error.
                scope.launch { pingMs = 42 }
            }
        }
    }

    // ============ Connection ============

    /**
     * Сохранить VLESS link для подключения
     */
    fun setActiveLink(link: String) {
        activeVlessLink = link
    }

    /**
     * Запросить разрешение для VPN или сразу подключиться, если уже дано
     */
    fun connectWithLink(context: Context, link: String) {
        activeVlessLink = link
        isConnecting = true
        errorMessage = null

        // A thrown exception is treated like a null intent, so the flow goes on to start the
        // service.
        val permissionIntent = try {
            VpnService.prepare(context)
        } catch (_: Exception) { null }

        // A non-null intent means the user has not yet consented; isConnecting stays true until
        // the permission result reaches onVpnPermissionGranted or a failure is reported.
        if (permissionIntent != null) {
            if (context is Activity) {
                try {
                    context.startActivityForResult(permissionIntent, VPN_REQUEST_CODE)
                } catch (e: Exception) {
                    onConnectionFailed(e.localizedMessage ?: "Не удалось запросить разрешение VPN")
                }
            } else {
                // Without an Activity the consent screen cannot be launched, so the service is
                // started directly.
                startVpnService(context)
            }
        } else {
            startVpnService(context)
        }
    }

    /**
     * Подключиться после получения VPN-разрешения
     */
    fun onVpnPermissionGranted(context: Context, link: String = activeVlessLink) {
        // A blank argument keeps the previously stored link.
        if (link.isNotBlank()) activeVlessLink = link
        startVpnService(context)
    }

    private fun startVpnService(context: Context) {
        isConnecting = true
        errorMessage = null

        if (activeVlessLink.isBlank()) {
            onConnectionFailed("Не найден ключ VLESS Reality. Пожалуйста, создайте устройство в портале.")
            return
        }

        CosmoVpnService.start(context, selectedTargetNode, selectedProtocol.title, activeVlessLink)
    }

    fun disconnect(context: Context) {
        // Only clears the connecting flag; isConnected changes when onDisconnected runs.
        isConnecting = false
        CosmoVpnService.stop(context)
    }

    // ============ State updates ============

    fun onConnected(proto: String) {
        scope.launch {
            isConnected = true
            isConnecting = false
            errorMessage = null
            durationSeconds = 0L
            bytesReceived = 0L
            bytesSent = 0L

            // Cancelling first prevents two timers from incrementing durationSeconds twice per
            // second after a repeated onConnected.
            timerJob?.cancel()
            timerJob = scope.launch {
                // The loop also ends on its own once isConnected turns false.
                while (isActive && isConnected) {
                    delay(1000)
                    durationSeconds++
                }
            }
        }
    }

    fun onDisconnected() {
        scope.launch {
            isConnected = false
            isConnecting = false
            timerJob?.cancel()
            timerJob = null
            // Byte counters are kept here and reset only by the next onConnected.
            durationSeconds = 0L
        }
    }

    fun onConnectionFailed(errorMsg: String) {
        scope.launch {
            isConnected = false
            isConnecting = false
            errorMessage = errorMsg
            timerJob?.cancel()
            timerJob = null
        }
    }

    fun clearError() {
        errorMessage = null
    }

    fun addTraffic(rx: Long, tx: Long) {
        scope.launch {
            // Increments run on the main thread, so concurrent reports are not lost.
            bytesReceived += rx
            bytesSent += tx
        }
    }

    // ============ Formatted values ============

    fun formattedDuration(): String {
        // For 3725 seconds, h=1, m=2 and s=5 give "01:02:05"; 125 seconds gives "02:05".
        val h = durationSeconds / 3600
        val m = (durationSeconds % 3600) / 60
        val s = durationSeconds % 60
        return if (h > 0) String.format("%02d:%02d:%02d", h, m, s)
        else String.format("%02d:%02d", m, s)
    }

    fun formattedDownload(): String = formatBytes(bytesReceived)
    fun formattedUpload(): String = formatBytes(bytesSent)

    private fun formatBytes(bytes: Long): String {
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        // 1048576 bytes gives "1.0 MB" and 512000 bytes gives "500 KB"; String.format uses the
        // default locale, so the decimal separator can vary.
        return if (mb >= 1.0) String.format("%.1f MB", mb)
        else String.format("%.0f KB", kb)
    }

    // Request code для VPN permission
    const val VPN_REQUEST_CODE = 0x1000
}
