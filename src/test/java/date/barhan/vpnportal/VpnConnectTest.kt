package date.barhan.vpnportal

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.os.Looper
import date.barhan.vpnportal.vpn.CosmoVpnService
import date.barhan.vpnportal.vpn.VpnManager
import java.io.FileOutputStream
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import tun.ShadowVpnServiceBuilder
import xray.XrayCore

/** VPN connect and disconnect through MainActivity: the prompt, the service as Android starts it, the timer, disconnect. */
class VpnConnectTest : PortalTest(signedInAs = "ivan@example.com" to "ivan-pass-1") {
    private val act get() = shadowOf(compose.activity)
    private fun started() = shadowOf(compose.activity.application).nextStartedService

    private fun answerPrompt(result: Int) {
        val prompt = act.nextStartedActivityForResult
        assertEquals(VpnManager.VPN_REQUEST_CODE, prompt.requestCode)
        act.receiveResult(prompt.intent, result, null)
    }

    @Test
    fun connectsCountsAndDisconnects() {
        text("Pixel 8")
        click("Подключить")
        text("Подключение...")
        answerPrompt(RESULT_OK)
        val service = Robolectric.buildService(CosmoVpnService::class.java, started()).create().startCommand(0, 1)
        text("Подключено")
        FileOutputStream(ShadowVpnServiceBuilder.lastWriteEnd!!.fileDescriptor).write(ByteArray(2048))
        val until = System.currentTimeMillis() + 5000 // the core reads the device on its own thread
        while (XrayCore.txBytes < 2048 && System.currentTimeMillis() < until) Thread.sleep(10)
        // Only the looper's clock drives the timer and the service's counters (compose.mainClock does not);
        // each tick's recomposition moves that clock by a frame (~15 ms), so 3 ticks end a little after 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        text("Время: 00:03")
        text("↑ 2 KB", substring = true)
        click("Отключить")
        service.withIntent(started()).startCommand(0, 2)
        text("Не подключено")
        text("Время: 00:00")
    }

    @Test
    fun refusedPromptAndBlankLinkDoNotConnect() {
        text("Pixel 8")
        click("Подключить")
        answerPrompt(RESULT_CANCELED)
        assertEquals(CosmoVpnService.ACTION_STOP, started().action)
        text("Не подключено")
        VpnManager.connectWithLink(compose.activity, "")
        answerPrompt(RESULT_OK)
        text("Не найден ключ VLESS Reality", substring = true)
        text("Не подключено")
        assertEquals(null, started())
    }
}
