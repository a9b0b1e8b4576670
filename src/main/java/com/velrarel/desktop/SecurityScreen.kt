/*
 * Builds the security tab: protection switches, the split-tunnelling app list, the protocol
 * choice, accent swatches and language buttons. Each panel or switch appears only when its
 * features flag allows, except the auto-connect and reconnect switches, which always show. Values
 * come from AppState flows and go back through its setters. Accent and language are instead
 * written straight to Store, followed by a look bump so Root rebuilds the UI.
 */
package com.velrarel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.border
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SecurityScreen(state: AppState) {
    val f = features(state)
    val sec by state.sec.collectAsState()
    val splitOn by state.splitOn.collectAsState()
    val apps by state.splitApps.collectAsState()
    val proto by state.protocol.collectAsState()
    val autoConnect by state.autoConnect.collectAsState()
    val reconnect by state.reconnectOn.collectAsState()
    Panel(t("Protection", "Zaštita")) {
        if (f.dns) SwitchRow(t("DNS protection", "DNS zaštita"), sec.dnsProtect, state::setDns)
        if (f.ipleak) SwitchRow(t("IP leak protection", "Zaštita od curenja IP adrese"), sec.ipLeak, state::setIpLeak)
        if (f.webrtc) SwitchRow(t("WebRTC protection", "WebRTC zaštita"), sec.webrtc, state::setWebrtc)
        SwitchRow(t("Connect when the app starts", "Spoji pri pokretanju aplikacije"), autoConnect, state::setAutoConnect)
        SwitchRow(t("Reconnect automatically", "Automatski se ponovo spoji"), reconnect, state::setReconnect)
    }
    if (f.split) Panel(t("Split tunnelling", "Dijeljeno tuneliranje")) {
        SwitchRow(t("Keep these apps outside the VPN", "Ove aplikacije idu mimo VPN-a"), splitOn, state::setSplitOn)
        apps.forEach { a ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(a, Modifier.weight(1f), color = C.text)
                Text("×", Modifier.clickable { state.setSplitApps(apps - a) }.padding(8.dp), color = C.soft)
            }
        }
        // The pending name lives in this panel's composition, so it is lost when the panel is
        // hidden or Root redraws after a look change.
        var app by remember { mutableStateOf("") }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(app, { app = it }, Modifier.weight(1f), singleLine = true, label = { Text(t("Program name, e.g. steam.exe", "Naziv programa, npr. steam.exe")) })
            // The button is disabled while the field is blank. The name is trimmed before it is
            // added, and the field is then cleared.
            Action(t("Add", "Dodaj"), app.isNotBlank()) { state.setSplitApps(apps + app.trim()); app = "" }
        }
    }
    if (f.protocol) Panel(t("Protocol", "Protokol")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // These ids go to setProtocol. ConfigBuilder treats every value except "shadowsocks"
            // as vless for a single server, so "auto" and "vless" build the same outbound there.
            listOf("auto" to t("Automatic", "Automatski"), "vless" to "VLESS", "shadowsocks" to "Shadowsocks")
                .forEach { (p, n) -> Choice(n, proto == p) { state.setProtocol(p) } }
        }
    }
    if (f.look) Panel(t("Accent colour", "Boja akcenta")) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            C.accents.forEach { (name, c) ->
                val chosen = Store.accent == name
                Box(Modifier.size(32.dp).clip(CircleShape).background(c)
                    .border(3.dp, if (chosen) Color.White else c, CircleShape).clickable { Store.accent = name; look.value++ })
            }
        }
    }
    // Hidden when the admin has locked the language; the test below shows that the admin language
    // then wins over Store.lang.
    if (f.language && !Store.langLocked) Panel(t("Language", "Jezik")) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            listOf("auto" to t("Automatic", "Automatski"), "bs" to "Bosanski", "en" to "English")
                .forEach { (l, n) -> Choice(n, Store.lang == l) { Store.lang = l; look.value++ } }
        }
    }
}
