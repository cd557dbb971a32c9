/*
 * Walks each sign-in path through the Compose screen against the seeded PortalServer, showing the
 * server's refusal text before the successful attempt where a test has one. A test counts as
 * signed in once the cabinet heading and the account's nickname both appear. E-mail codes reach
 * the test through the server's outbox map, and the Telegram confirmation is posted straight to
 * the server, as the bot would send it.
 */
package date.barhan.vpnportal

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import date.barhan.vpnportal.data.VPNPortalAPI
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The four ways to sign in, through the sign-in screen: password, registration, e-mail code, Telegram. */
class SignInTest : PortalTest() {
    private fun signedIn(name: String) {
        text("Личный кабинет")
        text(name)
    }

    @Test
    fun loginAndPassword() {
        type("Логин или e-mail", "petr")
        click("Войти")
        // The password field is still empty here, so the server's 401 message must show.
        text("Неверный логин или пароль")
        type("Пароль", "petr-pass-1")
        click("Войти")
        signedIn("Пётр")
    }

    @Test
    fun register() {
        click("Регистрация")
        type("Логин или e-mail", "petr")
        type("Пароль", "new-pass-1")
        type("Никнейм", "Новичок")
        click("Зарегистрироваться")
        // "petr" already exists, so the server refuses with 409 until the login is changed.
        text("Этот логин уже занят")
        type("Логин или e-mail", "novice")
        click("Зарегистрироваться")
        signedIn("Новичок")
    }

    @Test
    fun emailCodeWithNewPassword() {
        type("E-mail", "ivan@example.com")
        click("Получить код")
        text("Код отправлен на ivan@example.com")
        type("Код из письма", portal.outbox.getValue("ivan@example.com"))
        type("Новый пароль (необязательно)", "ivan-pass-2")
        click("Войти по коду")
        signedIn("Иван")
        // Checks that verify stored the optional new password, so a plain login with it now works.
        runBlocking { VPNPortalAPI.login("ivan@example.com", "ivan-pass-2") }
    }

    @Test
    fun telegram() {
        click("Войти через Telegram")
        text("Открыть Telegram", substring = true).performClick()
        val link = shadowOf(compose.activity).nextStartedActivity.data!!
        assertEquals("sample_signin_helper", link.getQueryParameter("domain"))
        // the user presses «Подтвердить вход» in the bot
        val confirm = JSONObject().put("auth_code", link.getQueryParameter("start")).put("telegram_id", "100200300")
        assertEquals(200, post("/auth/telegram/confirm", confirm.toString()))
        signedIn("Иван")
        compose.onNodeWithText("Отмена").assertDoesNotExist()
    }
}
