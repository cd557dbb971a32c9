package date.barhan.vpnportal

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import date.barhan.vpnportal.data.AuthManager
import date.barhan.vpnportal.data.SecureStorage
import date.barhan.vpnportal.data.VPNPortalAPI
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import portal.PortalServer

/** Starts a fresh portal stand-in for each test and points the app at it, then starts MainActivity. */
@RunWith(RobolectricTestRunner::class)
abstract class PortalTest(private val signedInAs: Pair<String, String>? = null) {
    val portal = PortalServer()
    lateinit var url: String

    @get:Rule(order = 0)
    val server = object : ExternalResource() {
        override fun before() {
            // The app keeps these singletons for the whole process; each test gets its own app.
            listOf(AuthManager::class.java, SecureStorage::class.java).forEach {
                it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
            }
            // -Dportal.url points the app at a stand-in started by hand (README); else one starts here.
            url = System.getProperty("portal.url") ?: "http://127.0.0.1:${portal.start()}"
            AuthManager.get(ApplicationProvider.getApplicationContext()).setServerUrl(url)
            signedInAs?.let { (login, password) ->
                val (token, _) = runBlocking { VPNPortalAPI.login(login, password) }
                SecureStorage.get(ApplicationProvider.getApplicationContext()).saveToken(token)
            }
        }

        override fun after() = portal.stop()
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /** Waits for a text that a request on another thread brings, and returns its node. */
    fun text(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
        }
        return compose.onNodeWithText(text, substring)
    }

    /** POSTs JSON to the stand-in as another client would (the bot, an admin); returns the status. */
    fun post(path: String, body: String, token: String? = null): Int =
        (URL("$url$path").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            token?.let { setRequestProperty("Authorization", "Bearer $it") }
            outputStream.use { it.write(body.toByteArray()) }
            responseCode
        }

    fun click(text: String) {
        // Screens outside a scrolling column (the admin views) have nothing to scroll.
        text(text).apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    /** Replaces what the text field with this label holds. */
    fun type(label: String, value: String) = text(label).performScrollTo().performTextReplacement(value)
}
