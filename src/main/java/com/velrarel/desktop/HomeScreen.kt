/*
 * Draws the home tab from AppState and Core flows. It shows an update-required notice, an optional
 * new-version panel, and a round button that toggles the VPN and is coloured by status. Below come
 * connection details and the current server with its last ping. A local clock ticks every second
 * so the connected time refreshes, while traffic rates come from Core.
 */
package com.velrarel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Bytes per second as "3.4 MB/s". */
fun rate(b: Long): String = when {
    // Uses decimal units: 3_400_000 gives "3.4 MB/s", but 999_999 gives "1000 KB/s" because %.0f
    // rounds 999.999 up.
    b >= 1_000_000 -> "%.1f MB/s".format(b / 1e6)
    b >= 1_000 -> "%.0f KB/s".format(b / 1e3)
    else -> "$b B/s"
}

@Composable
fun HomeScreen(state: AppState) {
    val status by state.status.collectAsState()
    val error by state.error.collectAsState()
    val down by Core.down.collectAsState()
    val up by Core.up.collectAsState()
    val update by state.update.collectAsState()
    val must by state.mustUpdate.collectAsState()
    val pings by state.pings.collectAsState()
    // currentServer() reads the account and the selection: subscribe so the location redraws.
    state.account.collectAsState().value; state.selected.collectAsState().value
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) { while (true) { delay(1000); now = System.currentTimeMillis() } }

    // Shown regardless of the updates flag, unlike the optional update panel below.
    must?.let { Panel(t("Update required", "Potrebna nadogradnja")) { Text(it, color = C.bad) } }
    update?.takeIf { features(state).updates }?.let { u ->
        Panel(t("New version ${u.version} is available", "Dostupna je nova verzija ${u.version}")) {
            Action(t("Download", "Preuzmi")) { openUrl(u.url) }
        }
    }
    val on = status == Status.Started
    Panel(t("VPN", "VPN")) {
        // The button is clickable in every status, including the transitional ones, and always
        // calls toggle().
        Box(Modifier.align(Alignment.CenterHorizontally).size(180.dp).clip(CircleShape)
            .background(when (status) { Status.Started -> C.ok; Status.Stopped -> C.accent; else -> C.soft })
            .clickable { state.toggle() }, contentAlignment = Alignment.Center) {
            // This when has no else branch, so each Status value needs its own label here.
            Text(when (status) {
                Status.Started -> t("Disconnect", "Prekini")
                Status.Stopped -> t("Connect", "Spoji")
                Status.Starting -> t("Connecting…", "Spajam…")
                Status.Stopping -> t("Disconnecting…", "Prekidam…")
            }, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Line(t("Status", "Status"), if (on) t("Connected", "Spojeno") else t("Not connected", "Nije spojeno"), if (on) C.ok else C.soft)
        error?.let { Line(t("Error", "Greška"), it, C.bad) }
        // Elapsed time is shown only while started and once Core.connectedAt holds a positive
        // time.
        if (on && Core.connectedAt > 0) {
            // Seconds are floored at zero in case connectedAt is ahead of the clock. For example,
            // 3725 s gives 01:02:05. Hours are not capped, so 100 h shows 100:00:00.
            val s = ((now - Core.connectedAt) / 1000).coerceAtLeast(0)
            Line(t("Connected for", "Spojeno već"), "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60))
            Line(t("Speed", "Brzina"), "↓ ${rate(down)}    ↑ ${rate(up)}")
        }
    }
    state.currentServer()?.let { s ->
        Panel(t("Location", "Lokacija")) {
            Line(s.countryName, s.city)
            // Without a measured ping for this server, the line is left out.
            pings[s.id]?.let { Line(t("Ping", "Ping"), ping(it)) }
        }
    }
}
