package date.barhan.vpnportal

import org.junit.Test

/** The portal server address on the sign-in screen: test, save, reset, the shown host. */
class ServerAddressTest : PortalTest() {
    @Test
    fun testSaveAndReset() {
        click("Проверить")
        text("✓ Сервер доступен")
        type("Адрес сервера", "")
        click("Проверить")
        text("Введите адрес сервера")

        type("Адрес сервера", "https://vpn.other.example:8443/api")
        click("Сохранить")
        text("Текущий сервер: vpn.other.example:8443")
        click("Сбросить")
        text("Текущий сервер: portal.example")
        text("https://portal.example")
    }
}
