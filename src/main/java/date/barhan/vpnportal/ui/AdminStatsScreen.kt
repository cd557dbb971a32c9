/*
 * Shows the portal statistics to an admin. The stats are loaded once with the stored token, and
 * the screen shows a spinner until they arrive or an error if the call fails. Then come two count
 * tiles (clients and active subscriptions) and one card per node, with its type, port, profile
 * count and online status.
 */
package date.barhan.vpnportal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import date.barhan.vpnportal.data.AdminStats
import date.barhan.vpnportal.data.AuthManager
import date.barhan.vpnportal.data.VPNPortalAPI

@Composable
fun AdminStatsScreen() {
    val context = LocalContext.current
    // remember keeps one AuthManager reference while the screen stays composed.
    val auth = remember { AuthManager.get(context) }

    var stats by remember { mutableStateOf<AdminStats?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    val bgDark = Color(0xFF0A0D14)
    val cardBg = Color(0xFF121622)
    val neonCyan = Color(0xFF00E5FF)
    val neonEmerald = Color(0xFF00E676)
    val neonOrange = Color(0xFFFF9100)

    // The stats are requested once, when the screen enters composition. Without a token, nothing
    // is requested.
    LaunchedEffect(Unit) {
        val token = auth.getToken() ?: return@LaunchedEffect
        try {
            stats = VPNPortalAPI.getAdminStats(token)
        } catch (e: Exception) {
            // A failed request sets error and leaves stats null, so only the error text is shown
            // below the heading.
            error = e.message ?: "Ошибка статистики"
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bgDark)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("СТАТИСТИКА ПОРТАЛА", color = Color.White.copy(0.5f), fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
        error?.let { Text(it, color = Color(0xFFFF5252), fontSize = 12.sp) }
        // stats is copied into a local value so that the null check smart-casts it. The property
        // behind the delegate cannot be smart-cast.
        val s = stats
        if (s == null) {
            // With no stats and no error, the spinner is shown. return@Column stops this column's
            // content there, so no tiles or nodes are drawn.
            if (error == null) CircularProgressIndicator(color = neonCyan)
            return@Column
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Both tiles get weight 1, so they split the row equally whatever the numbers are.
            listOf("Клиентов" to s.totalUsers, "Активных подписок" to s.activeSubscriptions).forEach { (label, value) ->
                Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp), color = cardBg) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text("$value", color = neonCyan, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                        Text(label, color = Color.White.copy(0.6f), fontSize = 12.sp)
                    }
                }
            }
        }
        Text("Ноды", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Each node gets one card. The border and status text are emerald when node.online is true
        // and orange when it is false.
        s.nodes.forEach { node ->
            // Online and offline nodes are told apart by the border and the status colour.
            val stateColor = if (node.online) neonEmerald else neonOrange
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp),
                color = cardBg,
                border = BorderStroke(1.dp, stateColor.copy(alpha = 0.3f)),
            ) {
                Row(
                    modifier = Modifier.padding(14.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(node.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Text("${node.type} · порт ${node.port}", color = Color.White.copy(0.5f), fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                        Text("Профилей: ${node.profilesCount}", color = Color.White.copy(0.7f), fontSize = 12.sp)
                    }
                    Text(if (node.online) "ONLINE" else "OFFLINE", color = stateColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
