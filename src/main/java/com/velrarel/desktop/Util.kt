package com.velrarel.desktop

import java.awt.Desktop
import java.net.URI
import org.json.JSONArray

/** The array's strings; empty for null. */
fun strings(a: JSONArray?): List<String> = (0 until (a?.length() ?: 0)).map { a!!.getString(it) }

/** Bosnian text when the effective language is Bosnian, else English. */
fun t(en: String, bs: String): String = if (Store.bosnian()) bs else en

/** Opens the system browser; a failure to open is ignored. */
fun openUrl(url: String) {
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}
