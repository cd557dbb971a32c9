/*
 * Checks the VPN layer without UI: VlessConfig parsing, the JSON that XrayConfigGenerator builds
 * for one named node or for the AUTO pool, VpnManager's duration and byte formatting, and how
 * CosmoVpnService reports a link the core refuses. VpnManager is one object for the whole process,
 * so tests that write its state put it back at the end by zeroing the counters or calling
 * clearError.
 */
package date.barhan.vpnportal

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import date.barhan.vpnportal.vpn.CosmoVpnService
import date.barhan.vpnportal.vpn.VlessConfig
import date.barhan.vpnportal.vpn.VpnManager
import date.barhan.vpnportal.vpn.XrayConfigGenerator
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the VPN connection rests on: link parsing, the core's config, the shown duration and bytes, a refused link. */
@RunWith(RobolectricTestRunner::class)
class VpnRulesTest {
    /**
     * Argument order matches what the full link in parsesLinks spells out: uuid, host, port, pbk,
     * sni, sid, flow, fp.
     */
    private val vless = VlessConfig("u-1", "h.example", 8443, "PBK", "s.example", "ab", "xtls-rprx-vision", "chrome")
    /** Lets Compose apply the state written here: its pending apply, if lost at the looper's reset, hangs later UI tests. */
    @After
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun parsesLinks() {
        assertEquals(vless, VlessConfig.parse(
            "vless://u-1@h.example:8443?security=reality&pbk=PBK&sni=s.example&sid=ab&flow=xtls-rprx-vision&fp=chrome#n"))
        val bare = VlessConfig.parse("vless://u-1@h.example?pbk=PBK")!!
        // With no port the parser uses 443, and with no sni it uses the host.
        assertEquals(443 to "h.example", bare.port to bare.sni)
        assertNull(VlessConfig.parse("vmess://u-1@h.example:443"))
    }

    private fun vlessOuts(c: JSONObject) = c.getJSONArray("outbounds").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.filter { it.getString("protocol") == "vless" }
    }

    @Test
    fun generatesManualAndPoolConfigs() {
        val manual = JSONObject(XrayConfigGenerator.generateConfig(vless, "node.example"))
        val out = vlessOuts(manual).single()
        assertEquals("proxy-main", out.getString("tag"))
        assertEquals("node.example", out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"))
        val rules = manual.getJSONObject("routing").getJSONArray("rules")
        assertEquals("proxy-main", rules.getJSONObject(rules.length() - 1).getString("outboundTag"))

        val auto = JSONObject(XrayConfigGenerator.generateConfig(vless, "AUTO"))
        // AUTO builds one vless outbound for each POOL_SERVERS entry, tagged by its index
        // (proxy-0, proxy-1, …) in pool order.
        assertEquals(XrayConfigGenerator.POOL_SERVERS.indices.map { "proxy-$it" }, vlessOuts(auto).map { it.getString("tag") })
        assertTrue(auto.has("observatory"))
        assertEquals("auto_pool_balancer",
            auto.getJSONObject("routing").getJSONArray("balancers").getJSONObject(0).getString("tag"))
    }

    /** The private setters; the running timer would do, but each recomposition after a tick moves Robolectric's clock. */
    private fun set(what: String, v: Long) = VpnManager::class.java
        .getDeclaredMethod("set$what", Long::class.java).apply { isAccessible = true }.invoke(VpnManager, v)

    @Test
    fun formatsDurationAndBytesAtThresholds() {
        set("DurationSeconds", 59)
        assertEquals("00:59", VpnManager.formattedDuration())
        set("DurationSeconds", 3600)
        // From one hour up an hours field appears, so 3600 s shows as 01:00:00 rather than 60:00.
        assertEquals("01:00:00", VpnManager.formattedDuration())
        set("BytesReceived", 1048575)
        // 1048575 bytes is one short of 1 MiB, so it still shows in KB, rounded to 1024; at
        // 1048576 the unit switches to MB with one decimal.
        assertEquals("1024 KB", VpnManager.formattedDownload())
        set("BytesReceived", 1048576)
        assertEquals("1.0 MB", VpnManager.formattedDownload()) // Robolectric's default locale is en_US
        set("DurationSeconds", 0); set("BytesReceived", 0)
    }

    @Test
    fun serviceReportsALinkTheCoreRefuses() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), CosmoVpnService::class.java)
            .putExtra(CosmoVpnService.EXTRA_LINK, "vless://@h.example:443") // parses with an empty user id
        Robolectric.buildService(CosmoVpnService::class.java, intent).create().startCommand(0, 1)
        // Runs the pending main-looper work before errorMessage and isConnected are read.
        idle()
        assertTrue(VpnManager.errorMessage!!.startsWith("Конфигурация без VLESS outbound"))
        assertEquals(false, VpnManager.isConnected)
        // Clears the error held in VpnManager so that later tests do not start with it.
        VpnManager.clearError()
    }
}
