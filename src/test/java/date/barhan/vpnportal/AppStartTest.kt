package date.barhan.vpnportal

import org.junit.Test

/** J1: the app starts and signs in by itself with the saved token. */
class AppStartTest : PortalTest(signedInAs = "ivan@example.com" to "ivan-pass-1") {
    @Test
    fun startsSignedInWithSavedToken() {
        text("Личный кабинет")
        text("Иван")
        text("Pixel 8")
    }
}
