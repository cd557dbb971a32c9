package date.barhan.vpnportal.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import org.json.JSONObject
import xray.XrayCore
import java.io.File

/**
 * VPN-сервис: поднимает tun-интерфейс по config.json для xray и запускает ядро,
 * раз в секунду передаёт прирост трафика в VpnManager.
 */
class CosmoVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private val handler = Handler(Looper.getMainLooper())
    private var lastRx = 0L
    private var lastTx = 0L

    // Every second the growth of the core's counters goes to VpnManager.
    private val traffic = object : Runnable {
        override fun run() {
            val rx = XrayCore.rxBytes
            val tx = XrayCore.txBytes
            VpnManager.addTraffic(rx - lastRx, tx - lastTx)
            lastRx = rx
            lastTx = tx
            handler.postDelayed(this, 1000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            tearDown()
            return START_NOT_STICKY
        }
        // A new start replaces a running session without reporting a disconnect.
        release()
        try {
            connect(
                intent?.getStringExtra(EXTRA_TARGET_NODE).orEmpty(),
                intent?.getStringExtra(EXTRA_PROTO_TITLE) ?: "VPN",
                intent?.getStringExtra(EXTRA_LINK).orEmpty()
            )
        } catch (e: Exception) {
            // The core refused the config (or the builder failed): close the interface, report.
            release()
            fail(e.message ?: "Не удалось запустить VPN")
        }
        return START_NOT_STICKY
    }

    private fun connect(node: String, title: String, link: String) {
        val vless = VlessConfig.parse(link) ?: return fail("Неверная ссылка VLESS")
        val config = XrayConfigGenerator.generateConfig(vless, node)
        File(filesDir, "config.json").writeText(config)
        val json = JSONObject(config)
        // Интерфейс — как его описывает tun-inbound конфига: DNS и MTU берём оттуда.
        val fd = Builder()
            .setSession(title)
            .addAddress("10.8.0.2", 32)
            .addRoute("0.0.0.0", 0)
            .addDnsServer(json.getJSONObject("dns").getJSONArray("servers").getString(0))
            .setMtu(json.getJSONArray("inbounds").getJSONObject(0).getJSONObject("settings").optInt("mtu", 1500))
            .establish() ?: return fail("Не удалось создать VPN-интерфейс")
        tun = fd
        XrayCore.start(config, fd)
        lastRx = 0L
        lastTx = 0L
        VpnManager.onConnected(title)
        handler.postDelayed(traffic, 1000)
    }

    private fun fail(message: String) {
        VpnManager.onConnectionFailed(message)
        stopSelf()
    }

    /** Stops the counters and the core and closes the interface; true if a session was up. */
    private fun release(): Boolean {
        handler.removeCallbacks(traffic)
        val fd = tun ?: return false
        tun = null
        XrayCore.stop()
        runCatching { fd.close() }
        return true
    }

    private fun tearDown() {
        release()
        VpnManager.onDisconnected()
        stopSelf()
    }

    override fun onRevoke() = tearDown()

    override fun onDestroy() {
        // After a stop request nothing is up any more, so onDisconnected is not reported twice.
        if (release()) VpnManager.onDisconnected()
        super.onDestroy()
    }

    companion object {
        const val ACTION_STOP = "date.barhan.vpnportal.vpn.STOP"
        const val EXTRA_TARGET_NODE = "target_node"
        const val EXTRA_PROTO_TITLE = "proto_title"
        const val EXTRA_LINK = "vless_link"

        fun start(context: Context, targetNode: String, protoTitle: String, link: String) {
            context.startService(
                Intent(context, CosmoVpnService::class.java)
                    .putExtra(EXTRA_TARGET_NODE, targetNode)
                    .putExtra(EXTRA_PROTO_TITLE, protoTitle)
                    .putExtra(EXTRA_LINK, link)
            )
        }

        fun stop(context: Context) {
            context.startService(Intent(context, CosmoVpnService::class.java).setAction(ACTION_STOP))
        }
    }
}
