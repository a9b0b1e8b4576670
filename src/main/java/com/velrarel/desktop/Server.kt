/*
 * Describes one server entry, either a single host or a multi-hop chain, and derives display text
 * from it: the hop route and a localized country name.
 */
package com.velrarel.desktop

import java.util.Locale
import org.json.JSONArray

data class Server(
    val id: Int,
    val name: String,
    val city: String,
    val country: String,       // ISO-2
    val host: String,
    val port: Int,
    val outbounds: JSONArray,  // raw outbounds
    val kind: String = "server",           // "double" = multi-hop lanac
    val tags: List<String> = emptyList(),  // korisnicke oznake: "p2p", "streaming", ...
    val hops: List<Pair<String, String>> = emptyList(), // (drzava, grad) za multi-hop
) {
    /**
     * Any kind other than "server" counts as a chain, not only "double".
     */
    val isChain get() = kind != "server"

    /**
     * Each hop becomes "country city", e.g. DE Falkenstein → CH Zurich.
     */
    val route: String get() = hops.joinToString("  →  ") { "${it.first} ${it.second}" }

    /**
     * Only two-letter codes are localized, in Bosnian when Store.bosnian() is true and in English
     * otherwise; a blank result or a code of another length falls back to name.
     */
    val countryName: String get() =
        if (country.length == 2)
            Locale("", country)
                .getDisplayCountry(if (Store.bosnian()) Locale("bs") else Locale.ENGLISH)
                .ifBlank { name }
        else name
}
