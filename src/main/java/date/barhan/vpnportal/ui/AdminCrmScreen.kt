/*
 * Shows an admin list of portal clients with a search field and a dialog for managing one client.
 * Each change to searchQuery restarts the LaunchedEffect, which calls loadUsers. loadUsers starts
 * a coroutine in the screen scope that fetches users with the stored token and writes the reply
 * into the users state. selectedUser is shared by the list rows, the dialog and the helper calls:
 * a non-null value shows the dialog, and null hides it. The dialog's actions get the token again,
 * call a helper and pass it ::loadUsers so the list can refresh afterwards.
 */
package date.barhan.vpnportal.ui

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import date.barhan.vpnportal.data.AdminUserItem
import date.barhan.vpnportal.data.AuthManager
import date.barhan.vpnportal.data.VPNPortalAPI
import kotlinx.coroutines.launch

@Composable
fun AdminCrmScreen() {
    val context = LocalContext.current
    // Kept in remember, so AuthManager.get runs once while this screen stays in composition, not
    // on every recomposition.
    val auth = remember { AuthManager.get(context) }
    val scope = rememberCoroutineScope()

    // The whole list is replaced by each accepted reply, never merged, and it starts empty until
    // the first reply arrives.
    var users by remember { mutableStateOf<List<AdminUserItem>>(emptyList()) }
    var searchQuery by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    // Kept as a MutableState object rather than a delegated var, so the same holder can be passed
    // to AdminCrmItemContent and to the helper calls, which can read or set it.
    val selectedUser = remember { mutableStateOf<AdminUserItem?>(null) }

    // Цвета
    val bgDark = Color(0xFF0A0D14)
    // These colours are plain values rebuilt on each composition; cardBg, neonEmerald and
    // neonOrange are only passed on to the row composable.
    val cardBg = Color(0xFF121622)
    val neonCyan = Color(0xFF00E5FF)
    val neonEmerald = Color(0xFF00E676)
    val neonOrange = Color(0xFFFF9100)

    // This is a local function, so the dialog buttons can pass it as ::loadUsers to the helpers.
    fun loadUsers() {
        // With no token it returns before launching, so isLoading stays unchanged and the current
        // list stays on screen.
        val token = auth.getToken() ?: return
        // The query is captured before the call so that, once the reply returns, it can be
        // compared with whatever searchQuery has become by then.
        val query = searchQuery
        scope.launch {
            isLoading = true
            try {
                val found = VPNPortalAPI.getAdminUsers(token, query)
                // A reply for a query that has changed since is dropped.
                if (query == searchQuery) users = found
            } catch (e: Exception) {
                // On failure the previous list is kept. The fallback text is used only when the
                // exception has no message.
                Toast.makeText(context, e.message ?: "Ошибка загрузки клиентов", Toast.LENGTH_SHORT).show()
            }
            // This sits outside try/catch, so it runs after both a successful load and a caught
            // failure.
            isLoading = false
        }
    }

    // Runs on first composition with an empty query and again on every change, so each keystroke
    // starts a request. The requests run in the screen scope, not this effect's scope, so earlier
    // ones are not cancelled; only a reply for the current query sets the list.
    LaunchedEffect(searchQuery) {
        loadUsers()
    }

    // The list column and the dialog are siblings in this Box, so the dialog is drawn over the
    // list when a client is selected.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark)
            .padding(horizontal = 20.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Spacer(Modifier.height(10.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column {
                    Text("CRM ПОРТАЛА", color = Color.White.copy(0.5f), fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                    Text("Клиентская база", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                Surface(shape = RoundedCornerShape(8.dp), color = neonCyan.copy(alpha = 0.15f)) {
                    // Counts only the rows currently loaded for the active query. For example, a
                    // reply with 3 users shows "3 клиентов".
                    Text("${users.size} клиентов", modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), color = neonCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Строка поиска
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Поиск клиента") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedBorderColor = neonCyan,
                    unfocusedBorderColor = Color.White.copy(0.15f)
                )
            )

            // The spinner replaces the list only when nothing has loaded yet. On the first load it
            // appears, but while a new search is in flight with old rows present, those rows stay
            // visible until the reply lands.
            if (isLoading && users.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = neonCyan)
                }
            } else {
                // Таблица клиентов
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(bottom = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Rows are built by index. The key and content type are derived from the same
                    // users list, and each row gets that list, its index, the colours and
                    // selectedUser, the holder that controls the dialog below.
                    items(
                        users.size,
                        key = AdminCrmItemsKey({ it.id }, users),
                        contentType = AdminCrmItemsContentType(AdminCrmItemsDefaultContentType, users),
                    ) { index ->
                        AdminCrmItemContent(users, index, cardBg, selectedUser, neonEmerald, neonOrange)
                    }
                }
            }
        }

        // Диалог управления клиентом
        selectedUser.value?.let { u ->
            AlertDialog(
                onDismissRequest = { selectedUser.value = null },
                confirmButton = {},
                dismissButton = { TextButton(onClick = { selectedUser.value = null }) { Text("Закрыть") } },
                title = { Text("Клиент #${u.id} (${u.username})") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text("Управление подпиской:")

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Three fixed lengths each make one button with weight 1f, so they
                            // split the row width equally. The chosen number goes to
                            // adminCrmProlongUser and also into the label, for example "+30 дн".
                            listOf(7, 30, 90).forEach { days ->
                                Button(
                                    onClick = {
                                        val token = auth.getToken() ?: return@Button
                                        scope.launch {
                                            try {
                                                // The dialog closes and the list reloads only after
                                                // the call succeeds. On failure the dialog stays
                                                // open and the error is shown.
                                                adminCrmProlongUser(token, u, days, ::loadUsers, selectedUser)
                                            } catch (e: Exception) {
                                                // After a failed extension the dialog stays open, so
                                                // another length can be tried. The fallback text is
                                                // used only when the exception has no message.
                                                Toast.makeText(context, e.message ?: "Ошибка продления", Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                    },
                                    modifier = Modifier.weight(1f),
                                    colors = ButtonDefaults.buttonColors(containerColor = neonCyan, contentColor = Color.Black),
                                    contentPadding = PaddingValues(0.dp)
                                ) {
                                    // Padding is zero so that three labels fit side by side inside
                                    // the weighted buttons.
                                    Text("+$days дн", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }

                        // Colour and label come from u, the value captured when selectedUser was
                        // last set. If vpnEnabled is true, the button is red and offers blocking;
                        // if false, it is green and offers unblocking.
                        Button(
                            onClick = {
                                val token = auth.getToken() ?: return@Button
                                scope.launch {
                                    try {
                                        // Sends the opposite of the state shown. The reload
                                        // then refreshes vpnEnabled.
                                        adminCrmToggleUserStatus(token, u, ::loadUsers, selectedUser)
                                    } catch (e: Exception) {
                                        // On failure, selectedUser is left unchanged and the
                                        // message is shown, with a fallback when the exception has
                                        // none.
                                        Toast.makeText(context, e.message ?: "Ошибка изменения статуса", Toast.LENGTH_SHORT).show()
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (u.vpnEnabled) Color(0xFFFF5252) else neonEmerald,
                                contentColor = Color.White
                            )
                        ) {
                            // This text and the colour above both follow the same u.vpnEnabled
                            // check, so they always match each other.
                            Text(if (u.vpnEnabled) "Заблокировать клиента" else "Разблокировать доступ")
                        }
                    }
                }
            )
        }
    }
}
