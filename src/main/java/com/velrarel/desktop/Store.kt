/*
 * Keeps the app's settings and session state in a per-user java.util.prefs node, each exposed as a
 * typed property that reads with a default and writes and flushes at once. Optional booleans are
 * stored as text, so an absent key reads as null. deviceId and dataDir are computed once per
 * process, and logout() clears only the session keys.
 */
package com.velrarel.desktop

import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.prefs.Preferences

/** Postavke/stanje — java.util.prefs. */
object Store {
    /**
     * All properties use this one node, and every setter below flushes, so each change reaches the
     * backing store before the setter returns.
     */
    private val p = Preferences.userRoot().node("com/velrarel/vpn")
    private fun str(k: String, d: String = "") = p.get(k, d)
    private fun setStr(k: String, v: String) { p.put(k, v); p.flush() }
    private fun bool(k: String, d: Boolean) = p.getBoolean(k, d)
    private fun setBool(k: String, v: Boolean) { p.putBoolean(k, v); p.flush() }
    /**
     * A missing key gives null, and so does any stored text other than exactly "true" or "false".
     */
    private fun optBool(k: String): Boolean? = p.get(k, null)?.toBooleanStrictOrNull()
    private fun setOpt(k: String, v: Boolean?) { if (v == null) p.remove(k) else p.put(k, v.toString()); p.flush() }

    var link: String
        get() = str("link")
        set(v) = setStr("link", v)
    var accountJson: String
        get() = str("account")
        set(v) = setStr("account", v)
    /**
     * -1 is the value returned when no server has been stored.
     */
    var selectedServer: Int
        get() = p.getInt("server", -1)
        set(v) { p.putInt("server", v); p.flush() }
    var protocol: String
        get() = str("protocol", "auto")
        set(v) = setStr("protocol", v)
    var autoConnect: Boolean
        get() = bool("auto_connect", false)
        set(v) = setBool("auto_connect", v)
    var reconnect: Boolean
        get() = bool("reconnect", true)
        set(v) = setBool("reconnect", v)
    /**
     * A stored "3,x,7" reads as {3, 7}; an empty value splits to one blank piece, which is
     * dropped, so it reads as an empty set.
     */
    var favorites: Set<Int>
        get() = str("favorites").split(",").mapNotNull { it.toIntOrNull() }.toSet()
        set(v) = setStr("favorites", v.joinToString(","))
    // Sigurnost — null = nije eksplicitno podešeno
    var dnsProtect: Boolean?
        get() = optBool("dns_protect")
        set(v) = setOpt("dns_protect", v)
    var ipLeak: Boolean?
        get() = optBool("ip_leak")
        set(v) = setOpt("ip_leak", v)
    var webrtc: Boolean?
        get() = optBool("webrtc")
        set(v) = setOpt("webrtc", v)
    // App splitting — lista aplikacija, razdvojena sa "|"
    var splitApps: Set<String>
        get() = str("split_apps").split("|").map { it.trim() }.filter { it.isNotBlank() }.toSet()
        set(v) = setStr("split_apps", v.joinToString("|"))
    var splitOn: Boolean
        get() = bool("split_on", false)
        set(v) = setBool("split_on", v)
    var accent: String
        get() = str("accent", "crvena")
        set(v) = setStr("accent", v)
    // Jezik aplikacije — "auto" = prati adminLang; ručni odabir lokalno
    // pregazi to, osim kad je langLocked uključen.
    var lang: String
        get() = str("lang", "auto")
        set(v) = setStr("lang", v)
    var adminLang: String
        get() = str("admin_lang", "auto")
        set(v) = setStr("admin_lang", v)
    var langLocked: Boolean
        get() = bool("lang_locked", false)
        set(v) = setBool("lang_locked", v)

    fun bosnian(): Boolean {
        // Example: with langLocked off, lang "en" gives false; with lang "auto" and adminLang "bs"
        // it gives true; any other result falls back to the system locale's language.
        val eff = if (langLocked || lang == "auto") adminLang else lang
        return when (eff) {
            "bs" -> true
            "en" -> false
            else -> Locale.getDefault().language in setOf("bs", "hr", "sr", "sh", "me")
        }
    }

    /** Stabilan ID ove mašine: SHA-256 od MachineGuid iz Windows registra,
     *  fallback na nasumičan UUID spremljen u prefs. */
    val deviceId: String by lazy {
        val raw = runCatching {
            // A failure to run reg or read its output, or no MachineGuid match, yields null and
            // falls through to the stored UUID.
            ProcessBuilder("reg", "query", "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                .redirectErrorStream(true).start().inputStream.bufferedReader().use { it.readText() }
                .let { Regex("MachineGuid\\s+REG_SZ\\s+(\\S+)").find(it)?.groupValues?.get(1) }
        }.getOrNull() ?: run {
            val k = "dev_id"
            // A new UUID is made and saved only when dev_id is blank, so later runs reuse it.
            str(k).ifBlank { UUID.randomUUID().toString().also { setStr(k, it) } }
        }
        // The "velrarel:" prefix is part of the hash input, so changing it changes every device ID.
        // The result is "w-" plus the first 40 of 64 hex digits, 42 characters in all.
        val h = MessageDigest.getInstance("SHA-256")
            .digest("velrarel:$raw".toByteArray())
        "w-" + h.joinToString("") { "%02x".format(it) }.take(40)
    }

    val dataDir: File by lazy {
        // Without APPDATA the folder is .config/VelrarelVPN under the user's home; mkdirs also
        // creates missing parents.
        val base = System.getenv("APPDATA")?.let(::File)
            ?: File(System.getProperty("user.home"), ".config")
        File(base, "VelrarelVPN").apply { mkdirs() }
    }

    fun logout() {
        // Only these session keys are removed; settings and dev_id remain, so deviceId is
        // unchanged after logout.
        for (k in listOf("link", "account", "server")) p.remove(k)
        p.flush()
    }
}
