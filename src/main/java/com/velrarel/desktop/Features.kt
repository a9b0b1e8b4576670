/*
 * Holds the feature switches and settings that come as one optional JSON object, and maps each
 * Kotlin property to its snake_case key. The companion's parse method builds an instance by
 * reading one key per property with the org.json opt getters. Each getter falls back to the same
 * default the constructor declares when its key is missing or cannot be converted. Because it is a
 * data class, callers can compare two flag sets or derive a changed one with copy.
 */
package com.velrarel.desktop

import org.json.JSONObject

/** Feature flags (the JSON keys are snake_case).
 *  • a key that comes as false switches the feature off;
 *  • a missing key keeps the default.
 *  All defaults are true, so a flag hides a feature only when it is explicitly false. */
data class Features(
    val killswitch: Boolean = true,
    val dns: Boolean = true,
    val dnsDefault: Boolean = true,
    val split: Boolean = true,
    val ipleak: Boolean = true,
    val ipleakDefault: Boolean = true,
    val webrtc: Boolean = true,
    val webrtcDefault: Boolean = true,
    val boot: Boolean = true,
    val history: Boolean = true,
    val dnsFilters: List<String> = emptyList(),
    val protocol: Boolean = true,
    val ssFallback: Boolean = true,
    val speedtest: Boolean = true,
    val diag: Boolean = true,
    val look: Boolean = true,
    val language: Boolean = true,
    val langDefault: String = "auto",
    val devices: Boolean = true,
    val support: Boolean = true,
    val updates: Boolean = true,
    val minWindows: Int = 0,
    val updateMsg: String = "",
) {
    companion object {
        /**
         * Takes a nullable object so callers can pass a field that may be absent, without checking
         * it first; only the list value goes through the strings helper.
         */
        fun parse(f: JSONObject?): Features {
            if (f == null) return Features() // no object → all defaults (on)
            // The text fields differ. lang_default is passed through ifBlank, so a value of "  "
            // or "" becomes "auto". update_msg has no explicit fallback, so org.json's optString
            // yields an empty string when the key is missing.
            return Features(
                killswitch = f.optBoolean("killswitch", true),
                dns = f.optBoolean("dns", true),
                dnsDefault = f.optBoolean("dns_default", true),
                split = f.optBoolean("split", true),
                ipleak = f.optBoolean("ipleak", true),
                ipleakDefault = f.optBoolean("ipleak_default", true),
                webrtc = f.optBoolean("webrtc", true),
                webrtcDefault = f.optBoolean("webrtc_default", true),
                boot = f.optBoolean("boot", true),
                history = f.optBoolean("history", true),
                dnsFilters = strings(f.optJSONArray("dns_filters")),
                protocol = f.optBoolean("protocol", true),
                ssFallback = f.optBoolean("ss_fallback", true),
                speedtest = f.optBoolean("speedtest", true),
                diag = f.optBoolean("diag", true),
                look = f.optBoolean("look", true),
                language = f.optBoolean("language", true),
                langDefault = f.optString("lang_default", "auto").ifBlank { "auto" },
                devices = f.optBoolean("devices", true),
                support = f.optBoolean("support", true),
                updates = f.optBoolean("updates", true),
                minWindows = f.optInt("min_windows", 0),
                updateMsg = f.optString("update_msg"),
            )
        }
    }
}
