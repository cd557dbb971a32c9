/*
 * Logs in through AuthManager with the username trimmed and the password left exactly as typed,
 * both read from form state.
 */
package date.barhan.vpnportal.ui

import androidx.compose.runtime.MutableState
import date.barhan.vpnportal.data.AuthManager

suspend fun loginRequest(
    auth: AuthManager,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    auth.login(
        username.value.trim(),
        password.value,
    )
}
