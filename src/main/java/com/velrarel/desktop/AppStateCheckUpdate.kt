/*
 * Looks for a newer Windows build and publishes it to update. The panel's /app/config "latest"
 * entry is tried first, and GitHub releases are only a fallback. A manual check that finds nothing
 * also sets a message.
 */
package com.velrarel.desktop

import org.json.JSONArray
import org.json.JSONObject

suspend fun AppState.runUpdateCheck(manual: Boolean) {
    // A link like host/s/token gives host; a link without "/s/" gives an empty string, so
    // PANEL_URL is used instead.
    val base = (Store.link.substringBefore("/s/", "").ifBlank { BuildInfo.PANEL_URL }).trimEnd('/')
    // Any failure here, or a missing or zero "windows" build, gives null, so GitHub is asked
    // instead.
    val fromPanel: Triple<Boolean, Int, String>? = try {
        val obj = JSONObject(Api.get("$base/app/config")).optJSONObject("latest")
        val b = obj?.optInt("windows") ?: 0
        if (b > 0) Triple(true, b, base + (obj?.optString("windows_url")?.ifEmpty { null } ?: "/download/windows")) else null
    } catch (e: Throwable) { null }
    var failed = false
    // When the panel advertises a build it decides; GitHub releases are only asked otherwise.
    val info: UpdateInfo? = if (fromPanel != null) {
        // A panel build that is not newer gives null with failed still false, so a manual check
        // reports the latest version.
        if (fromPanel.second > BuildInfo.BUILD) UpdateInfo(fromPanel.second, "1.0.${fromPanel.second}", fromPanel.third) else null
    } else try {
            val arr = JSONArray(Api.get("https://api.github.com/repos/${BuildInfo.UPDATE_REPO}/releases?per_page=20", "application/vnd.github+json"))
            (0 until arr.length()).map { arr.getJSONObject(it) }
                .filter { !it.optBoolean("draft") && it.optString("tag_name").startsWith("win-") }
                .mapNotNull { r ->
                    val b = r.optString("tag_name").removePrefix("win-").toIntOrNull() ?: return@mapNotNull null
                    val assets = r.optJSONArray("assets") ?: return@mapNotNull null
                    // Only the first .exe asset is used; a release with none is skipped.
                    val exe = (0 until assets.length()).map { assets.getJSONObject(it) }.firstOrNull { it.optString("name").endsWith(".exe") } ?: return@mapNotNull null
                    UpdateInfo(b, "1.0.$b", exe.optString("browser_download_url"))
                }
                .maxByOrNull { it.build }.takeIf { it != null && it.build > BuildInfo.BUILD }
        } catch (e: Throwable) { failed = true; null }
    update.value = info
    // Only a GitHub error sets failed, because panel errors fall back silently.
    if (manual && info == null) message.value = if (failed) t("Couldn't check for updates.", "Ne mogu provjeriti nadogradnje.")
        else t("You have the latest version.", "Imaš najnoviju verziju.")
}
