/*
 * Shows the diagnostics tab: a speed test and a problem report, each behind a features flag, plus
 * the engine log. The log is read from Core.log() once a second while the tab is shown. Each
 * button stays disabled by its own flag until the work reports back: diagnosticsSpeedTest clears
 * speedRun, and the sendDiag callback clears sending.
 */
package com.velrarel.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun DiagnosticsScreen(state: AppState) {
    val f = features(state)
    val log = remember { mutableStateOf(Core.log()) }
    // LaunchedEffect is cancelled when the tab leaves the composition, which ends this loop.
    LaunchedEffect(Unit) { while (true) { log.value = Core.log(); delay(1000) } }
    val speed = remember { mutableStateOf("") }
    val speedRun = remember { mutableStateOf(false) }
    val sending = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    if (f.speedtest) Panel(t("Speed test", "Test brzine")) {
        Text(t("Measured through the VPN.", "Mjeri se kroz VPN."), color = C.soft)
        // The flag is set before launching, so a second click cannot start another test. The scope
        // belongs to the composition, so leaving the tab cancels a running test.
        Action(t("Start", "Pokreni"), !speedRun.value) { speedRun.value = true; scope.launch { diagnosticsSpeedTest(speed, speedRun) } }
        if (speed.value.isNotBlank()) Text(speed.value, color = C.text)
    }
    if (f.diag) Panel(t("Report a problem", "Prijavi problem")) {
        Text(t("Sends connection checks and engine errors to support.", "Šalje provjere veze i greške motora podršci."), color = C.soft)
        Action(if (sending.value) t("Sending…", "Šaljem…") else t("Send report", "Pošalji izvještaj"), !sending.value) {
            sending.value = true; state.sendDiag { sending.value = false }
        }
    }
    Panel(t("Engine log", "Log motora")) {
        Box(Modifier.fillMaxWidth().height(320.dp)) { DiagnosticsLogText(log) }
    }
}
