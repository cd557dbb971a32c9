/*
 * Renders the body of one client card in the admin CRM: username with a status badge, an optional
 * nickname, id, role and device count, the subscription state, and an optional Telegram id.
 */
package date.barhan.vpnportal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import date.barhan.vpnportal.data.AdminUserItem

/**
 * Callers pass in the two accent colours: neonEmerald for clients with VPN enabled and neonOrange
 * for blocked clients.
 */
@Composable
fun AdminCrmUserCardContent(user: AdminUserItem, neonEmerald: Color, neonOrange: Color) {
    // Active and blocked clients are told apart by colour as well as by the text.
    val stateColor = if (user.vpnEnabled) neonEmerald else neonOrange
    Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(user.username, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Surface(shape = RoundedCornerShape(6.dp), color = stateColor.copy(alpha = 0.15f)) {
                Text(
                    if (user.vpnEnabled) "VPN активен" else "Заблокирован",
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    color = stateColor, fontSize = 10.sp, fontWeight = FontWeight.Bold
                )
            }
        }
        // The nickname line is left out entirely when the nickname is null.
        user.nickname?.let { Text(it, color = Color.White.copy(0.7f), fontSize = 13.sp) }
        Text(
            "#${user.id} · ${user.roleLabel} · устройств: ${user.devicesCount}",
            color = Color.White.copy(0.5f), fontSize = 11.sp, fontFamily = FontFamily.Monospace
        )
        // This follows the same rule as the cabinet profile: days left if known, otherwise the end
        // date, otherwise a dash. It is tinted with the active or blocked colour.
        Text(
            user.daysLeft?.let { "Осталось дней: $it" } ?: "Подписка до: ${user.subscriptionEnd ?: "—"}",
            color = stateColor, fontSize = 12.sp
        )
        // The Telegram line is omitted when telegramId is null, so "Telegram: null" never appears.
        user.telegramId?.let { Text("Telegram: $it", color = Color.White.copy(0.5f), fontSize = 11.sp) }
    }
}
