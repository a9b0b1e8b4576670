/*
 * Runs a speed test through Api.speed, shows the current phase in speed, then writes both results
 * there and clears speedRun.
 */
package com.velrarel.desktop

import androidx.compose.runtime.MutableState

suspend fun diagnosticsSpeedTest(
    speed: MutableState<String>,
    speedRun: MutableState<Boolean>,
) {
    val (d, u) = Api.speed { ph ->
        speed.value =
            if (ph == "down") t("Measuring download…", "Mjerim preuzimanje…")
            else t("Measuring upload…", "Mjerim slanje…")
    }
    speed.value = "↓ ${d.formatMbps()}    ↑ ${u.formatMbps()}"
    speedRun.value = false
}

/**
 * A negative value becomes the error word; 12.34 prints as 12.3 Mbps.
 */
private fun Double.formatMbps(): String =
    if (this < 0.0) t("error", "greška")
    else "%.1f Mbps".format(this)
