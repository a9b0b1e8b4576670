/*
 * Holds the shared look and layout of the UI: the colour palette, the look counter, Root, the tab
 * sidebar, and the small widgets (Panel, Line, SwitchRow, Choice, Action) that the screens build
 * on. Root adds a progress bar, a dismissible message bar, and a switch between the login view and
 * the tabs. Root wraps everything in a key on look and the current features. Bumping look, or a
 * change in the flags, therefore rebuilds the whole tree in the new accent and language; only the
 * tab index is remembered outside that key.
 */
package com.velrarel.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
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

/** Boje sučelja; akcent prati Store.accent. */
object C {
    val bg = Color(0xFF111318)
    val card = Color(0xFF1B1E25)
    val text = Color(0xFFEDEEF2)
    val soft = Color(0xFF9BA1AD)
    val ok = Color(0xFF2FBF71)
    val bad = Color(0xFFFF6B6B)
    /**
     * linkedMapOf keeps insertion order, so the accent swatches on the security tab appear in this
     * order.
     */
    val accents = linkedMapOf(
        "crvena" to Color(0xFFE0444B), "plava" to Color(0xFF3B82F6), "zelena" to Color(0xFF22A06B),
        "ljubicasta" to Color(0xFF8B5CF6), "narandzasta" to Color(0xFFEA7A1A),
    )
    /**
     * A name missing from accents falls back to "crvena", so an unknown stored value still yields
     * a colour.
     */
    val accent: Color get() = accents[Store.accent] ?: accents.getValue("crvena")
}

/** Bumped when the accent or language changes, so every screen redraws at once. */
val look = mutableStateOf(0)

@Composable
fun Root(state: AppState, tab: Int = 0) {
    val loggedIn by state.loggedIn.collectAsState()
    val msg by state.message.collectAsState()
    val loading by state.loading.collectAsState()
    // Remembered outside the key below, so the chosen tab survives a redraw caused by look or
    // features.
    val cur = remember { mutableStateOf(tab) }
    // Admin flags may switch the language, so a change of them redraws everything too.
    key(look.value, features(state)) {
        MaterialTheme(colorScheme = darkColorScheme(primary = C.accent, onPrimary = Color.White, background = C.bg, surface = C.card)) {
            Column(Modifier.fillMaxSize().background(C.bg)) {
                // The bar shows while state.loading is true and has no set progress.
                if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = C.accent)
                msg?.let {
                    Row(Modifier.fillMaxWidth().background(C.card).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(it, Modifier.weight(1f), color = C.text)
                        Text("×", Modifier.clickable { state.message.value = null }.padding(horizontal = 8.dp), color = C.soft, fontSize = 18.sp)
                    }
                }
                if (!loggedIn) LoginScreen(state) else Tabs(state, cur)
            }
        }
    }
}

@Composable
private fun Tabs(state: AppState, tab: MutableState<Int>) {
    // Delegates to the state owned by Root, so switching tabs writes Root's remembered index.
    var cur by tab
    // The order matters: these indices must match the when branches below.
    val names = listOf(t("Home", "Početna"), t("Locations", "Lokacije"), t("Security", "Sigurnost"), t("Account", "Nalog"), t("Diagnostics", "Dijagnostika"))
    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(200.dp).fillMaxHeight().background(C.card).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Velrarel VPN", Modifier.padding(8.dp, 8.dp, 8.dp, 16.dp), color = C.text, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            names.forEachIndexed { i, n ->
                Text(n, Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(if (i == cur) C.accent else C.card)
                    .clickable { cur = i }.padding(12.dp), color = if (i == cur) Color.White else C.soft)
            }
        }
        // One scroll state is remembered here and shared by all tabs, so switching tabs does not
        // reset it on its own.
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Index 4, and any value outside 0..3, falls through to Diagnostics.
            when (cur) {
                0 -> HomeScreen(state)
                1 -> LocationsScreen(state)
                2 -> SecurityScreen(state)
                3 -> AccountScreen(state)
                else -> DiagnosticsScreen(state)
            }
        }
    }
}

/** Admin flags: the account's, or the login config's before login. */
@Composable
fun features(state: AppState): Features {
    val acc by state.account.collectAsState()
    val cfg by state.loginCfg.collectAsState()
    // Both flows are collected here, so a new account or login config recomposes each caller, and
    // Root's key receives the new flags.
    return acc?.features ?: cfg.features
}

@Composable
fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(C.card).padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        content()
    }
}

/** A ping in ms, or "unreachable" for a negative one. */
fun ping(ms: Int): String = if (ms < 0) t("unreachable", "nedostupan") else "$ms ms"

@Composable
fun Line(label: String, value: String, color: Color = C.text) {
    // The label column has a fixed width of 180 dp, so values on stacked lines start at the same
    // position.
    Row { Text(label, Modifier.width(180.dp), color = C.soft); Text(value, color = color) }
}

@Composable
fun SwitchRow(label: String, on: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = C.text)
        // The checked track uses the current accent, so it follows a colour change after the
        // redraw.
        Switch(on, onChange, colors = SwitchDefaults.colors(checkedTrackColor = C.accent, uncheckedTrackColor = C.bg, uncheckedThumbColor = C.soft))
    }
}

/** One choice among several: the chosen one filled with the accent. */
@Composable
fun Choice(text: String, chosen: Boolean, fill: Color = C.accent, onClick: () -> Unit) {
    // fill defaults to the accent read at call time, so a redraw picks up a new accent.
    Text(text, Modifier.clip(RoundedCornerShape(16.dp)).background(if (chosen) fill else C.bg).clickable(onClick = onClick)
        .padding(14.dp, 8.dp), color = if (chosen) Color.White else C.soft)
}

@Composable
fun Action(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick, enabled = enabled, colors = ButtonDefaults.buttonColors(containerColor = C.accent, contentColor = Color.White)) { Text(text) }
}

/**
 * Shows the login view. The typed link goes to state.login unchanged, together with the current
 * auto-connect setting. The trial panel appears only when the login config allows trials, and its
 * referral field only when referrals are allowed too. An unused referral is passed as an empty
 * string.
 */
@Composable
private fun LoginScreen(state: AppState) {
    val cfg by state.loginCfg.collectAsState()
    // Both fields are remembered inside Root's key, so a look or flag change clears them.
    var link by remember { mutableStateOf("") }
    var ref by remember { mutableStateOf("") }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.width(460.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text("Velrarel VPN", color = C.text, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Panel(t("Log in", "Prijava")) {
                Text(t("Paste the access link you got from support.", "Zalijepi pristupni link koji si dobio od podrške."), color = C.soft)
                OutlinedTextField(link, { link = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t("Access link", "Pristupni link")) })
                Action(t("Log in", "Prijavi se")) { state.login(link, state.autoConnect.value) }
            }
            if (cfg.trial) Panel(t("Free trial", "Besplatna proba")) {
                if (cfg.ref) OutlinedTextField(ref, { ref = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(t("Referral code (optional)", "Kod preporuke (nije obavezan)")) })
                Action(t("Start free trial", "Pokreni besplatnu probu")) { state.trial(ref) }
            }
        }
    }
}
