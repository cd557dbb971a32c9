/*
 * UI tests for an admin: prolonging, searching, unblocking and blocking clients in the CRM, and
 * the counts and node cards on the stats screen.
 */
package date.barhan.vpnportal

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextInput
import org.junit.Test

/** An admin's CRM and stats. */
class AdminTest : PortalTest(signedInAs = "admin" to "admin-pass-1") {
    /**
     * none asserts that no node carries the given text.
     */
    private fun none(s: String) = compose.onAllNodesWithText(s).assertCountEquals(0)

    @Test
    fun crmSearchProlongBlock() {
        click("CRM клиентов")
        text("4 клиентов") // rows below the screen are not composed
        text("ivan@example.com")
        text("Осталось дней: 12")
        click("ivan@example.com")
        // Prolonging by 30 days moves 12 days left to 42, and the old value must be gone.
        click("+30 дн")
        text("Осталось дней: 42")
        none("Осталось дней: 12")
        // The search query narrows the list down to the single matching client.
        text("Поиск клиента").performTextInput("пётр")
        text("1 клиентов")
        none("ivan@example.com")
        none("Telegram: null") // petr has no Telegram
        click("petr")
        // Unblocking and then blocking the same client must flip the badge each time, with the
        // opposite badge gone.
        click("Разблокировать доступ")
        text("VPN активен")
        none("Заблокирован")
        click("petr")
        click("Заблокировать клиента")
        text("Заблокирован")
        none("VPN активен")
    }

    @Test
    fun stats() {
        click("Статистика")
        listOf("4", "2", "Frankfurt", "vless · порт 443", "Профилей: 1", "Amsterdam", "Helsinki", "awg · порт 51821", "OFFLINE")
            .forEach { text(it) }
        // Exactly two nodes are reported online, and the rest show OFFLINE.
        compose.onAllNodesWithText("ONLINE").assertCountEquals(2)
    }
}
