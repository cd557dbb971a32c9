/*
 * Registers through AuthManager from the form states, trimming the username and nickname but
 * passing the password exactly as typed.
 */
package date.barhan.vpnportal.ui

import androidx.compose.runtime.MutableState
import date.barhan.vpnportal.data.AuthManager

suspend fun loginRegisterRequest(
    auth: AuthManager,
    username: MutableState<String>,
    password: MutableState<String>,
    nickname: MutableState<String>,
) {
    auth.register(
        username.value.trim(),
        password.value,
        nickname.value.trim(),
    )
}
