/*
 * Runs the Telegram sign-in flow as a modal dialog. On first composition one coroutine asks the
 * server for a sign-in code and a bot link, then polls the server with that code every two
 * seconds. A successful check stores the returned token and user in AuthManager and closes the
 * dialog through onDismiss. The UI reads the shared state variables to show a spinner, then the
 * open-Telegram button with a waiting indicator, and an error box whenever errorMessage is set.
 */
package date.barhan.vpnportal.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import date.barhan.vpnportal.data.AuthManager
import date.barhan.vpnportal.data.VPNPortalAPI
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Автоматический вход через Telegram: сервер создаёт код + ссылку на бота;
 * пользователь подтверждает из бота, а мы опрашиваем сервер, пока auth не
 * будет завершён.
 */
@Composable
fun TelegramAuthDialog(onDismiss: () -> Unit) {
    val context = LocalContext.current
    // Remembered so every recomposition reuses the same AuthManager instance, which the polling
    // coroutine then writes the credentials into.
    val auth = remember { AuthManager.get(context) }

    var authCode by remember { mutableStateOf<String?>(null) }
    var deepLink by remember { mutableStateOf<String?>(null) }
    // Starts true so the spinner is visible before the first server reply; both the success path
    // and the request-failure path set it back to false.
    var isRequesting by remember { mutableStateOf(true) }
    // Null means no error box is drawn; any non-null text is shown as-is in the red box.
    var errorMessage by remember { mutableStateOf<String?>(null) }

    val cardBg = Color(0xFF141926)
    val neonCyan = Color(0xFF00E5FF)
    val tgBlue = Color(0xFF2AABEE)

    // При открытии — получить код с сервера и начать polling
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so the request and the polling loop run once while the
        // dialog stays in composition, not again on recomposition.
        try {
            // The returned pair is destructured; the same code is passed to every later check, so
            // a single request serves the whole polling session.
            val (code, link) = VPNPortalAPI.requestTelegramAuth()
            authCode = code
            deepLink = link
            // Cleared only after authCode and deepLink are set, so the next recomposition goes
            // straight from the spinner to the button with a link present.
            isRequesting = false

            // Polling каждые 2 сек
            while (isActive) {
                // The wait comes before each check, so the first check runs about 2 s after the
                // link arrives; a confirmation made at 3 s is seen by the second check at about 4
                // s.
                delay(2000)
                try {
                    // A null result means the sign-in is not confirmed yet and the loop runs
                    // again; a non-null result is a token and user pair.
                    val result = VPNPortalAPI.checkTelegramAuth(code)
                    if (result != null) {
                        val (token, user) = result
                        // Credentials are stored before onDismiss, and the return ends the effect,
                        // so no further checks are sent after a success.
                        auth.setAuthenticatedUser(token, user)
                        onDismiss()
                        return@LaunchedEffect
                    }
                } catch (e: Exception) {
                    // Ошибка проверки — опрос прекращается
                    errorMessage = e.message ?: "Ошибка авторизации"
                    // Any exception from a check ends polling for good; nothing retries it, so the
                    // user has to open the dialog again.
                    return@LaunchedEffect
                }
            }
        } catch (e: Exception) {
            // On request failure deepLink stays null, so neither the button nor the waiting row is
            // drawn; only the error text and the cancel button remain.
            isRequesting = false
            errorMessage = e.message ?: "Не удалось связаться с сервером"
        }
    }

    // A back press or an outside tap calls the same onDismiss as the cancel button. Polling goes
    // on until the dialog leaves composition.
    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth().wrapContentHeight(),
            shape = RoundedCornerShape(20.dp),
            color = cardBg,
            border = BorderStroke(1.dp, tgBlue.copy(alpha = 0.4f)),
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .background(tgBlue.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("✈️", fontSize = 28.sp)
                }

                Text(
                    "АВТОРИЗАЦИЯ В TELEGRAM",
                    fontSize = 11.sp,
                    color = tgBlue,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    "Подтвердите вход в боте",
                    fontSize = 18.sp,
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    "Для мгновенного входа откройте бота @sample_signin_helper " +
                        "и нажмите «✅ Подтвердить вход».",
                    fontSize = 12.sp,
                    color = Color.White.copy(alpha = 0.6f),
                    textAlign = TextAlign.Center,
                    lineHeight = 16.sp,
                )

                // Three visual states: waiting for the code, link ready, or a failed request,
                // where neither branch draws anything.
                if (isRequesting) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = tgBlue,
                    )
                } else if (deepLink != null) {
                    Button(
                        onClick = {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)))
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = tgBlue,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text("✈️  Открыть Telegram", fontWeight = FontWeight.Bold)
                    }

                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.padding(vertical = 4.dp),
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = neonCyan,
                            strokeWidth = 2.dp,
                        )
                        Text(
                            "Ожидание подтверждения...",
                            color = neonCyan,
                            fontSize = 12.sp,
                        )
                    }
                }

                // Drawn independently of the branch above, so after a polling failure the button
                // and the waiting row stay visible together with the error.
                errorMessage?.let { message ->
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(8.dp),
                        color = Color(0xFFFF5252).copy(alpha = 0.15f),
                    ) {
                        Text(
                            message,
                            modifier = Modifier.padding(10.dp),
                            color = Color(0xFFFF5252),
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                // Only calls onDismiss; it does not stop the coroutine itself.
                TextButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth()) {
                    Text("Отмена")
                }
            }
        }
    }
}
