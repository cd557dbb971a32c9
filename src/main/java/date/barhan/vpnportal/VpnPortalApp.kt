/*
 * Compose UI of the portal client: the root switches between a signed-out screen and a signed-in
 * cabinet according to the shared AuthManager, and dims everything under a spinner while it
 * reports loading. The signed-out side sets the portal server and offers login or registration, a
 * code from an e-mail, and Telegram. The cabinet shows the profile, devices, tariffs and a
 * connection panel driven by the VpnManager singleton, and lets admins switch to the CRM or stats
 * screens. Network calls run in coroutines from rememberCoroutineScope, and their results land in
 * remembered state shown by the next composition.
 */
package date.barhan.vpnportal

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import date.barhan.vpnportal.data.AuthManager
import date.barhan.vpnportal.data.TariffItem
import date.barhan.vpnportal.data.VPNPortalAPI
import date.barhan.vpnportal.data.VPNProtocol
import date.barhan.vpnportal.ui.AdminCrmScreen
import date.barhan.vpnportal.ui.AdminStatsScreen
import date.barhan.vpnportal.ui.TelegramAuthDialog
import date.barhan.vpnportal.ui.loginRegisterRequest
import date.barhan.vpnportal.ui.loginRequest
import date.barhan.vpnportal.vpn.VpnManager
import date.barhan.vpnportal.vpn.XrayConfigGenerator
import kotlinx.coroutines.launch

private val Bg = Color(0xFF0A0D14)
private val CardBg = Color(0xFF121622)
private val Cyan = Color(0xFF00E5FF)
private val Emerald = Color(0xFF00E676)
private val Orange = Color(0xFFFF9100)
private val Red = Color(0xFFFF5252)
private val Dim = Color.White.copy(alpha = 0.6f)

@Composable
fun VpnPortalApp() {
    val context = LocalContext.current
    // remember keeps one AuthManager reference for as long as the root stays composed, so a
    // recomposition does not call AuthManager.get again.
    val auth = remember { AuthManager.get(context) }
    // The Unit key runs the auto-login once, when the root first enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { auth.tryAutoLogin() }

    Box(Modifier.fillMaxSize().background(Bg).systemBarsPadding()) {
        // The screen is chosen again on each recomposition, so the UI swaps to the cabinet or back
        // to the login screen as soon as isAuthenticated changes.
        if (auth.isAuthenticated) SignedIn(auth) else SignedOut(auth)
        // поверх экрана: поля и запросы не теряются
        if (auth.isLoading) {
            Box(Modifier.fillMaxSize().background(Bg.copy(alpha = 0.7f)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Cyan)
            }
        }
    }
}

@Composable
private fun SignedOut(auth: AuthManager) {
    val scope = rememberCoroutineScope()
    // Both fields start from the stored values. server is what the user is editing, while host is
    // refreshed only after a save or reset.
    var server by remember { mutableStateOf(auth.getServerUrl()) }
    var host by remember { mutableStateOf(VPNPortalAPI.getDisplayHost()) }
    var testResult by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // These three are kept as MutableState holders, not delegated with by, because the holders
    // themselves are passed to loginRegisterRequest and loginRequest.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val nickname = remember { mutableStateOf("") }
    var registering by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var otpResult by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // где показать общий auth.errorMessage
    var errorAtOtp by remember { mutableStateOf(false) }
    var showTg by remember { mutableStateOf(false) }

    Screen {
        Heading("VPN ПОРТАЛ", Cyan)
        Text("Вход в личный кабинет", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        Panel("СЕРВЕР ПОРТАЛА") {
            Note("Текущий сервер: $host")
            Field("Адрес сервера", server) { server = it }
            Btn("Проверить") {
                scope.launch {
                    // testConnection returns three values. Only the success flag and the message
                    // are kept for the note below; the third value is ignored.
                    val (ok, msg, _) = VPNPortalAPI.testConnection(server)
                    testResult = ok to msg
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Btn("Сохранить", Modifier.weight(1f)) {
                    auth.setServerUrl(server)
                    // host is read again after saving, so the "Текущий сервер" note shows what the
                    // API reports for the new address.
                    host = VPNPortalAPI.getDisplayHost()
                }
                Btn("Сбросить", Modifier.weight(1f), Orange) {
                    auth.resetServerUrl()
                    // After a reset, the field is reloaded from auth so that it shows the address
                    // the reset left behind, not the text that was typed.
                    server = auth.getServerUrl()
                    host = VPNPortalAPI.getDisplayHost()
                }
            }
            testResult?.let { (ok, msg) -> Note(msg, if (ok) Emerald else Red) }
        }

        Panel(if (registering) "НОВЫЙ АККАУНТ" else "ВХОД ПО ЛОГИНУ") {
            Field("Логин или e-mail", username.value) { username.value = it }
            Field("Пароль", password.value, secret = true) { password.value = it }
            if (registering) Field("Никнейм", nickname.value) { nickname.value = it }
            Btn(if (registering) "Зарегистрироваться" else "Войти") {
                // Clearing errorAtOtp moves the shared auth.errorMessage under this panel, because
                // this panel started the latest request.
                errorAtOtp = false
                // The mode is captured at click time, so toggling between login and registration
                // before the coroutine runs cannot change which request is sent.
                val reg = registering
                scope.launch {
                    if (reg) loginRegisterRequest(auth, username, password, nickname)
                    else loginRequest(auth, username, password)
                }
            }
            if (!errorAtOtp) auth.errorMessage?.let { Note(it, Red) }
            // Switching between login and registration clears the shared error, so a message from
            // one mode is not shown under the other.
            TextButton(onClick = { registering = !registering; auth.errorMessage = null }, Modifier.fillMaxWidth()) {
                Text(if (registering) "У меня уже есть аккаунт" else "Регистрация", color = Cyan)
            }
        }

        Panel("ВХОД ПО КОДУ ИЗ ПИСЬМА") {
            Field("E-mail", email) { email = it }
            Btn("Получить код") {
                scope.launch {
                    // On success the note shows the text returned by requestOtp in green. On
                    // failure it shows the exception message in red, or the fallback when the
                    // message is null.
                    otpResult = try {
                        true to VPNPortalAPI.requestOtp(email)
                    } catch (e: Exception) {
                        false to (e.message ?: "Не удалось отправить код")
                    }
                }
            }
            otpResult?.let { (ok, msg) -> Note(msg, if (ok) Emerald else Red) }
            Field("Код из письма", code) { code = it }
            Field("Новый пароль (необязательно)", newPassword, secret = true) { newPassword = it }
            Btn("Войти по коду") {
                // Setting errorAtOtp makes the shared auth.errorMessage appear under the code
                // panel instead of under the login panel.
                errorAtOtp = true
                scope.launch { auth.loginWithOtp(email, code, newPassword) }
            }
            if (errorAtOtp) auth.errorMessage?.let { Note(it, Red) }
        }

        Btn("Войти через Telegram", color = Color(0xFF2AABEE)) { showTg = true }
    }
    // The dialog is composed outside the scrolling column. It closes only through its onDismiss
    // callback, which clears showTg.
    if (showTg) TelegramAuthDialog(onDismiss = { showTg = false })
}

@Composable
private fun SignedIn(auth: AuthManager) {
    // 0 кабинет, 1 CRM, 2 статистика
    var adminView by remember { mutableStateOf(0) }
    // Any value other than 0 leaves the cabinet. Inside, 1 selects the CRM, and every other value
    // falls through to the statistics screen.
    if (adminView == 0) {
        Cabinet(auth) { adminView = it }
    } else {
        // свой LazyColumn: без verticalScroll
        Column(Modifier.fillMaxSize()) {
            TextButton(onClick = { adminView = 0 }) { Text("← Назад", color = Cyan) }
            if (adminView == 1) AdminCrmScreen() else AdminStatsScreen()
        }
    }
}

/**
 * Cabinet gets openAdmin from SignedIn, and calling it with 1 or 2 replaces the whole cabinet with
 * an admin screen.
 */
@Composable
private fun Cabinet(auth: AuthManager, openAdmin: (Int) -> Unit) {
    val scope = rememberCoroutineScope()
    val user = auth.currentUser
    val devices = auth.devices
    var selectedId by remember { mutableStateOf<Int?>(null) }
    var deviceName by remember { mutableStateOf("") }
    var newProto by remember { mutableStateOf(VPNProtocol.VLESS) }
    var deviceError by remember { mutableStateOf<String?>(null) }
    var tariffs by remember { mutableStateOf<List<TariffItem>>(emptyList()) }
    // Tariffs are fetched once, when the cabinet enters composition. A failure is swallowed, so
    // the list stays empty and the panel shows "Нет доступных тарифов".
    LaunchedEffect(Unit) {
        try { tariffs = VPNPortalAPI.getTariffs() } catch (_: Exception) {}
    }
    // ключ: выбранное устройство, иначе первое с VLESS-ссылкой
    val keyDevice = devices.firstOrNull { it.id == selectedId && it.vlessLink != null }
        ?: devices.firstOrNull { it.vlessLink != null }

    Screen {
        Heading("VPN ПОРТАЛ", Cyan)
        Text("Личный кабинет", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)

        if (user != null) Panel("ПРОФИЛЬ") {
            Text(user.nickname ?: user.username, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Note("Роль: ${user.roleLabel}", Cyan)
            Note(if (user.vpnEnabled) "VPN: включён" else "VPN: отключён", if (user.vpnEnabled) Emerald else Orange)
            // daysLeft wins when it is present, for example 12 gives "Осталось дней: 12".
            // Otherwise the subscription end date is shown, or a dash when that is null too.
            Note(user.daysLeft?.let { "Осталось дней: $it" } ?: "Подписка до: ${user.subscriptionEnd ?: "—"}")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Btn("Обновить", Modifier.weight(1f)) { scope.launch { auth.refresh() } }
            Btn("Выйти", Modifier.weight(1f), Red) { auth.logout() }
        }

        // The admin panel appears only for a loaded user with isAdmin or isSuperadmin. Plain
        // clients never get the buttons that call openAdmin.
        if (user != null && (user.isAdmin || user.isSuperadmin)) Panel("АДМИНИСТРИРОВАНИЕ") {
            Btn("CRM клиентов", color = Orange) { openAdmin(1) }
            Btn("Статистика", color = Orange) { openAdmin(2) }
        }

        Panel("УСТРОЙСТВА") {
            // Tapping a device only sets selectedId. That choice matters only for keyDevice, and
            // only if the device has a VLESS link.
            if (devices.isEmpty()) Note("Устройств пока нет")
            devices.forEach { d ->
                Choice(d.id == selectedId, d.deviceName, d.protocol.shortBadge) { selectedId = d.id }
            }
        }

        // If the selected device has no VLESS link, for example a WireGuard one, the first device
        // that has a link is used instead. With no such device, ConnectPanel gets an empty link
        // and keyName "нет".
        ConnectPanel(keyDevice?.vlessLink.orEmpty(), keyDevice?.deviceName)

        Panel("НОВОЕ УСТРОЙСТВО") {
            Field("Имя устройства", deviceName) { deviceName = it }
            // Every VPNProtocol value gets its own option, and the chosen one is sent with the new
            // device.
            VPNProtocol.values().forEach { p -> Choice(newProto == p, p.title, p.desc) { newProto = p } }
            Btn("Создать устройство") {
                scope.launch {
                    try {
                        // A missing token is sent as an empty string.
                        VPNPortalAPI.createDevice(auth.getToken().orEmpty(), deviceName, newProto)
                        // The name and error are cleared only after createDevice returns. refresh
                        // then reloads the user data, which is how the new device reaches the
                        // list.
                        deviceName = ""
                        deviceError = null
                        auth.refresh()
                    } catch (e: Exception) {
                        // On failure the typed name stays, so it can be corrected and sent again.
                        deviceError = e.message ?: "Не удалось создать устройство"
                    }
                }
            }
            deviceError?.let { Note(it, Red) }
        }

        Panel("ТАРИФЫ") {
            if (tariffs.isEmpty()) Note("Нет доступных тарифов")
            tariffs.forEach { t ->
                Surface(
                    Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = Bg,
                    border = BorderStroke(1.dp, Emerald.copy(alpha = 0.3f)),
                ) {
                    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(t.name, color = Color.White, fontWeight = FontWeight.Bold)
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Whole prices drop the fraction: 199.0 gives "199", and 199.5 stays
                            // "199.5".
                            val price = if (t.price % 1.0 == 0.0) t.price.toLong().toString() else t.price.toString()
                            Text("$price ₽", color = Emerald, fontWeight = FontWeight.Bold)
                            Text("${t.durationDays} дн.", color = Cyan)
                        }
                        t.description?.let { Note(it) }
                    }
                }
            }
        }
    }
}

@Composable
private fun ConnectPanel(link: String, keyName: String?) {
    // MainActivity: нужна для запроса разрешения VPN
    val activity = LocalContext.current
    // The ping is measured once, each time the panel enters composition. The value is read from
    // VpnManager.pingMs.
    LaunchedEffect(Unit) { VpnManager.measurePing() }
    Panel("ПОДКЛЮЧЕНИЕ") {
        // isConnecting is checked before isConnected, so "Подключение..." wins if both flags are
        // set at once.
        val (status, color) = when {
            VpnManager.isConnecting -> "Подключение..." to Orange
            VpnManager.isConnected -> "Подключено" to Emerald
            else -> "Не подключено" to Dim
        }
        Text(status, color = color, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Note("Ключ: ${keyName ?: "нет"}")
        Note("Время: ${VpnManager.formattedDuration()}")
        Note("↓ ${VpnManager.formattedDownload()}   ↑ ${VpnManager.formattedUpload()}")
        Note("Пинг: ${VpnManager.pingMs} мс", Cyan)

        Heading("УЗЕЛ")
        // "AUTO" is a marker value stored in selectedTargetNode. Pool nodes are stored by their
        // host string, so exactly one option matches whatever value is stored.
        Choice(VpnManager.selectedTargetNode == "AUTO", "AUTO", "Автовыбор узла из пула") {
            VpnManager.selectedTargetNode = "AUTO"
        }
        XrayConfigGenerator.POOL_SERVERS.forEach { n ->
            Choice(VpnManager.selectedTargetNode == n.host, "${n.flag} ${n.title}", n.desc) {
                VpnManager.selectedTargetNode = n.host
            }
        }
        Heading("ПРОТОКОЛ")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each protocol gets an equal-width option in one row. The choice is written straight
            // into VpnManager.selectedProtocol.
            VPNProtocol.values().forEach { p ->
                Choice(VpnManager.selectedProtocol == p, p.code.uppercase(), modifier = Modifier.weight(1f)) {
                    VpnManager.selectedProtocol = p
                }
            }
        }

        // The disconnect button is shown while connecting too, so an attempt still in progress can
        // be cancelled.
        if (VpnManager.isConnected || VpnManager.isConnecting) {
            Btn("Отключить", color = Red) { VpnManager.disconnect(activity) }
        } else {
            // link is empty when the user has no device with a VLESS link.
            Btn("Подключить", color = Emerald) { VpnManager.connectWithLink(activity, link) }
        }
        // A VPN error stays visible until clearError is called from the "Скрыть" button.
        VpnManager.errorMessage?.let { err ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(err, color = Red, fontSize = 13.sp, modifier = Modifier.weight(1f))
                TextButton(onClick = { VpnManager.clearError() }) { Text("Скрыть", color = Cyan) }
            }
        }
    }
}

/**
 * Screen makes the whole column scroll. That is why the admin screens, which have their own lazy
 * lists, are placed outside it.
 */
@Composable
private fun Screen(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
    verticalArrangement = Arrangement.spacedBy(14.dp),
    content = content,
)

@Composable
private fun Heading(text: String, color: Color = Color.White.copy(alpha = 0.5f)) =
    Text(text, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)

@Composable
private fun Note(text: String, color: Color = Dim) = Text(text, color = color, fontSize = 13.sp)

/**
 * Panel is a rounded card with a monospace heading. Its content goes into a column with a gap of
 * 10 dp.
 */
@Composable
private fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) = Surface(
    Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = CardBg,
    border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Heading(title)
        content()
    }
}

/**
 * Field is always a single line. secret masks the text with PasswordVisualTransformation.
 */
@Composable
private fun Field(label: String, value: String, secret: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White, unfocusedTextColor = Color.White,
            focusedBorderColor = Cyan, unfocusedBorderColor = Color.White.copy(alpha = 0.15f),
            focusedLabelColor = Cyan, unfocusedLabelColor = Dim, cursorColor = Cyan,
        ),
    )

/**
 * Btn fills the width by default. Callers inside a Row pass Modifier.weight instead, so two
 * buttons share the row equally.
 */
@Composable
private fun Btn(text: String, modifier: Modifier = Modifier.fillMaxWidth(), color: Color = Cyan, onClick: () -> Unit) =
    Button(
        onClick, modifier, shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.Black),
        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 10.dp),
    ) { Text(text, fontWeight = FontWeight.Bold) }

/**
 * Choice is a selectable card. When selected, it gets a cyan tint, a cyan border and a cyan title;
 * sub is drawn only when it is not null.
 */
@Composable
private fun Choice(
    selected: Boolean,
    title: String,
    sub: String? = null,
    modifier: Modifier = Modifier.fillMaxWidth(),
    onClick: () -> Unit,
) = Surface(
    modifier.selectable(selected = selected, onClick = onClick),
    shape = RoundedCornerShape(12.dp),
    color = if (selected) Cyan.copy(alpha = 0.12f) else Bg,
    border = BorderStroke(1.dp, if (selected) Cyan else Color.White.copy(alpha = 0.1f)),
) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
        Text(title, color = if (selected) Cyan else Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        if (sub != null) Text(sub, color = Dim, fontSize = 12.sp)
    }
}
