/*
 * Lists the account's servers for choosing. The automatic entry selects -1, each row selects its
 * server id, and the star beside a row toggles a favourite. Each row shows its route and tags plus
 * the last ping from state.pings.
 */
package com.velrarel.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LocationsScreen(state: AppState) {
    val acc by state.account.collectAsState()
    val pings by state.pings.collectAsState()
    val selected by state.selected.collectAsState()
    val favs by state.favorites.collectAsState()
    val servers = acc?.servers ?: emptyList()
    // Counts as manual only when the selected id matches a listed server, so -1, or an id missing
    // from the list, shows Automatic as chosen.
    val manual = servers.any { it.id == selected }
    Panel(t("Locations", "Lokacije")) {
        Action(t("Ping again", "Ponovo pinguj")) { state.pingAll() }
        Choice(t("Automatic (fastest)", "Automatski (najbrži)") + (if (!manual) " ✓" else ""), !manual) { state.select(-1) }
        // Omiljeni prvi, zatim redom kako ih šalje panel.
        servers.sortedBy { it.id !in favs }.forEach { s ->
            Row(Modifier.clickable { state.select(s.id) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(if (s.id in favs) "★" else "☆", Modifier.clickable { state.toggleFavorite(s.id) }.padding(end = 12.dp),
                    color = if (s.id in favs) C.accent else C.soft, fontSize = 20.sp)
                Column(Modifier.weight(1f)) {
                    Text("${s.countryName} · ${s.city}" + (if (s.id == selected) "  ✓" else ""), color = if (s.id == selected) C.accent else C.text)
                    // Blank route and empty tags are dropped. For example, route "" with tags [a,
                    // b] gives "a · b"; with neither, the second line is skipped.
                    val sub = listOfNotNull(s.route.ifBlank { null }, s.tags.joinToString(" · ").ifBlank { null })
                    if (sub.isNotEmpty()) Text(sub.joinToString("   "), color = C.soft, fontSize = 12.sp)
                }
                val p = pings[s.id]
                // A server with no entry yet shows "…", and a negative ping shows as unreachable
                // in the error colour.
                Text(p?.let(::ping) ?: "…", color = if (p != null && p < 0) C.bad else C.soft)
            }
        }
    }
}
