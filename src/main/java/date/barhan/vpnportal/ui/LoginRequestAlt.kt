/*
 * Makes the same login call as loginRequest, visible only within this module, with a trimmed
 * username and an untouched password.
 */
package date.barhan.vpnportal.ui

import androidx.compose.runtime.MutableState
import date.barhan.vpnportal.data.AuthManager

internal suspend fun loginRequestAlt(
    auth: AuthManager,
    username: MutableState<String>,
    password: MutableState<String>,
) {
    auth.login(
        username.value.trim(),
        password.value,
    )
}
