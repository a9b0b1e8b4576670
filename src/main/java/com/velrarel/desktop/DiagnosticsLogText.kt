/*
 * Shows the engine log as small, scrollable monospace text, with a placeholder line in the current
 * language when there is nothing to show.
 */
package com.velrarel.desktop

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DiagnosticsLogText(log: MutableState<String>) {
    // Reading log.value here ties this text to that state, so each new log string redraws it;
    // ifBlank also swaps in the placeholder for whitespace-only text.
    Text(
        log.value.ifBlank { t("Empty. Connect the VPN to see the engine log.", "Prazno. Spoji VPN da vidiš log motora.") },
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(14.dp),
        color = C.soft,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}
