package date.barhan.vpnportal

import androidx.compose.runtime.MutableState
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import date.barhan.vpnportal.data.VPNPortalAPI
import date.barhan.vpnportal.vpn.VpnManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The cabinet of a plain client: profile, devices, tariffs, ping. */
class CabinetTest : PortalTest(signedInAs = "ivan@example.com" to "ivan-pass-1") {
    init {
        // VpnManager outlives tests: a ping of 0 is one that no measurement has set yet.
        @Suppress("UNCHECKED_CAST")
        (VpnManager::class.java.getDeclaredField("pingMs\$delegate").apply { isAccessible = true }
            .get(VpnManager) as MutableState<Int>).value = 0
    }

    @Test
    fun profileRefreshLogout() {
        listOf("Иван", "Роль: CLIENT", "VPN: включён", "Осталось дней: 12", "Pixel 8", "⚡ Reality").forEach { text(it) }
        compose.onAllNodesWithText("CRM клиентов").assertCountEquals(0)
        // an admin extends ivan (id 1) on the server meanwhile
        val admin = runBlocking { VPNPortalAPI.login("admin", "admin-pass-1").first }
        assertEquals(200, post("/admin/users/1/prolong", """{"days":30}""", admin))
        click("Обновить")
        text("Осталось дней: 42")
        click("Выйти")
        text("Вход в личный кабинет")
    }

    @Test
    fun createsDevice() {
        text("Pixel 8")
        click("Создать устройство") // empty name
        text("Не удалось создать устройство")
        text("Имя устройства").performScrollTo().performTextInput("Ноутбук")
        click("WireGuard")
        click("Создать устройство")
        text("🚀 WG")
        text("Ноутбук")
        click("Ноутбук")
        text("Ключ: Pixel 8") // a WireGuard device has no VLESS link to connect with
        compose.onAllNodesWithText("Не удалось создать устройство").assertCountEquals(0)
    }

    @Test
    fun tariffsAndPing() {
        listOf("Месяц", "199 ₽", "30 дн.", "Год", "1690 ₽", "365 дн.").forEach { text(it) }
        compose.waitUntil(10_000) { VpnManager.pingMs != 0 }
        val ping = VpnManager.pingMs
        // 42 is what a failed measurement shows
        assertTrue("ping $ping", ping in 18..160 && ping != 42)
        text("Пинг: $ping мс")
    }
}
