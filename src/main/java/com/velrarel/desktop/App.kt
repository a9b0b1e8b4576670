/*
 * Opens the main window with a single AppState and reacts to messages that a second launch leaves
 * in incoming. Each non-null message restores and raises the window. A link starting with the
 * app's scheme, matched case-insensitively, also logs in with the current auto-connect setting.
 */
package com.velrarel.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

/** Glavni prozor: jedno stanje, poruke drugog pokretanja ("show" ili velrarel:// link). */
@Composable
fun ApplicationScope.App() {
    val state = remember { AppState() }
    val win = rememberWindowState(width = 1180.dp, height = 800.dp)
    Window(onCloseRequest = ::exitApplication, state = win, title = "Velrarel VPN") {
        LaunchedEffect(Unit) {
            incoming.collect { m ->
                if (m == null) return@collect
                win.isMinimized = false; window.toFront()
                if (m.startsWith("velrarel://", true)) state.login(m, state.autoConnect.value)
                // Clearing the value marks the message handled; the null that then arrives is
                // skipped above.
                incoming.value = null
            }
        }
        Root(state)
    }
}
