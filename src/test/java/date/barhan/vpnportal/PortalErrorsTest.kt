/*
 * Drives the data layer's failure branches against the in-process PortalServer that PortalTest
 * starts and points AuthManager at: an unknown saved token, a non-200 tariff reply and a Telegram
 * code that expires. The Telegram test points AuthManager at a second server whose codes live one
 * second, and stops it in finally whether or not the asserts pass.
 */
package date.barhan.vpnportal

import androidx.test.core.app.ApplicationProvider
import date.barhan.vpnportal.data.AuthManager
import date.barhan.vpnportal.data.SecureStorage
import date.barhan.vpnportal.data.VPNPortalAPI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import portal.PortalServer

/** The error paths the data layer branches on, against the stand-in. */
class PortalErrorsTest : PortalTest() {
    /**
     * A getter rather than a stored value, because a stored one would be read when the test class
     * is built, before PortalTest's rule clears the AuthManager singleton, and would keep the
     * instance from before that reset.
     */
    private val auth get() = AuthManager.get(ApplicationProvider.getApplicationContext())

    @Test
    fun badSavedTokenIsDropped() = runBlocking {
        SecureStorage.get(ApplicationProvider.getApplicationContext()).saveToken("no-such-token")
        auth.tryAutoLogin()
        assertNull(auth.getToken())
        assertFalse(auth.isAuthenticated)
    }

    @Test
    fun tariffsOnNon200AreEmpty() = runBlocking {
        // The server has no route under /missing, so any request there gets a 404.
        auth.setServerUrl("$url/missing")
        assertEquals(emptyList<Any>(), VPNPortalAPI.getTariffs())
    }

    @Test
    fun telegramCheckPendingThenExpired() {
        val shortLived = PortalServer(codeTtlSeconds = 1)
        auth.setServerUrl("http://127.0.0.1:${shortLived.start()}")
        try {
            val code = runBlocking { VPNPortalAPI.requestTelegramAuth() }.first
            assertNull(runBlocking { VPNPortalAPI.checkTelegramAuth(code) })
            // Sleeping 1.5 s passes the 1 s lifetime: expired() compares now against created plus
            // codeTtlSeconds, so the second check gets status "expired".
            Thread.sleep(1500)
            val e = runCatching { runBlocking { VPNPortalAPI.checkTelegramAuth(code) } }.exceptionOrNull()
            assertEquals("Срок действия запроса истек", e?.message)
        } finally {
            shortLived.stop()
        }
    }
}
