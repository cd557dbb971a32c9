package date.barhan.vpnportal

import androidx.test.core.app.ApplicationProvider
import date.barhan.vpnportal.data.AuthManager
import java.net.ServerSocket
import org.junit.Test

/** The app starts and signs in by itself with the saved token. */
class AppStartTest : PortalTest(signedInAs = "ivan@example.com" to "ivan-pass-1") {
    @Test
    fun startsSignedInWithSavedToken() {
        text("Личный кабинет")
        text("Иван")
        text("Pixel 8")
    }

    @Test
    fun keepsSavedTokenWhilePortalIsUnreachable() {
        text("Pixel 8")
        val auth = AuthManager.get(ApplicationProvider.getApplicationContext())
        // a port that nothing listens on
        auth.setServerUrl("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        compose.activityRule.scenario.recreate()
        text("Вход в личный кабинет")
        auth.setServerUrl(url)
        compose.activityRule.scenario.recreate()
        text("Pixel 8")
    }
}
