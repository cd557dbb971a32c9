/*
 * Renders one admin user as a full-width, rounded, thinly bordered card in a lazy list. Tapping
 * the card writes that user into the shared selection state. The card body is drawn by
 * AdminCrmUserCardContent using the two accent colours.
 */
package date.barhan.vpnportal.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import date.barhan.vpnportal.data.AdminUserItem

@Composable
fun LazyItemScope.AdminCrmItemContent(
    items: List<AdminUserItem>,
    index: Int,
    cardBg: Color,
    selectedUser: MutableState<AdminUserItem?>,
    neonEmerald: Color,
    neonOrange: Color,
) {
    // The index must fall inside items, or the lookup throws.
    val user = items[index]
    // The click lambda is remembered per user, so it is rebuilt only when the row's user changes,
    // not on every recomposition.
    val onClick = remember(user) { { selectedUser.value = user } }
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(14.dp),
        color = cardBg,
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
    ) {
        AdminCrmUserCardContent(user, neonEmerald, neonOrange)
    }
}
