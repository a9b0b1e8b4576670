/*
 * Assembles the engine's JSON config for one server as indented text. It first picks which
 * outbounds to include and which tag is the proxy exit. It then adds DNS, a tun inbound, a local
 * mixed inbound, route rules driven by SecurityOptions, a direct outbound, and a local controller
 * API guarded by secret.
 */
package com.velrarel.desktop

import org.json.JSONArray
import org.json.JSONObject

/** Sing-box konfiguracija za jedan server, protokol i sigurnosne opcije. */
object ConfigBuilder {
    fun build(server: Server, proto: String, sec: SecurityOptions, secret: String): String {
        val all = (0 until server.outbounds.length()).map { server.outbounds.getJSONObject(it) }
        // Lanac (multi-hop) ostaje cijel s detour-ima; izlaz je onaj kroz koji ne ide nijedan drugi.
        val outs: List<JSONObject>
        val proxy: String
        if (server.isChain) {
            outs = all
            val detours = all.map { it.optString("detour") }.toSet()
            // Outbounds without a detour add "" to the set, so a blank tag never qualifies. For
            // example, a (detour b) followed by b gives detours {b, ""} and proxy "a". If no
            // outbound qualifies, last throws.
            proxy = all.last { it.optString("tag") !in detours }.getString("tag")
        } else {
            // Any protocol other than "shadowsocks", including "auto", looks for a vless outbound.
            // With no match the first outbound is used, and an empty list throws.
            val type = if (proto == "shadowsocks") "shadowsocks" else "vless"
            // The toString round trip copies the outbound, so setting its tag below leaves
            // server.outbounds untouched.
            val o = JSONObject((all.firstOrNull { it.optString("type") == type } ?: all.first()).toString())
            // A blank tag becomes "proxy" so that route.final and the DNS detour name an outbound
            // that exists.
            proxy = o.optString("tag").ifBlank { "proxy" }
            outs = listOf(o.put("tag", proxy))
        }
        val rules = JSONArray()
            .put(JSONObject().put("action", "sniff"))
            .put(JSONObject().put("protocol", "dns").put("action", "hijack-dns"))
        if (sec.webrtc) rules.put(JSONObject().put("protocol", JSONArray().put("stun")).put("action", "reject"))
        // Listed process names are routed to the "direct" outbound, which is always appended after
        // outs.
        if (sec.exclude.isNotEmpty()) rules.put(JSONObject().put("process_name", JSONArray(sec.exclude.toList())).put("outbound", "direct"))
        val tun = JSONObject().put("type", "tun").put("tag", "tun-in")
            .put("address", JSONArray().put("172.19.0.1/30")).put("auto_route", true)
            .put("strict_route", sec.ipLeak).put("stack", "mixed")
        // Zaštita od curenja: i IPv6 ide u tunel, strogo rutiranje.
        if (sec.ipLeak) tun.getJSONArray("address").put("fdfe:dcba:9876::1/126")
        val dns = JSONObject().put("tag", "dns")
        if (sec.dnsProtect) dns.put("type", "https").put("server", "1.1.1.1").put("detour", proxy)
        else dns.put("type", "local")
        return JSONObject()
            .put("log", JSONObject().put("level", "info").put("timestamp", true))
            .put("dns", JSONObject().put("servers", JSONArray().put(dns)).put("final", "dns"))
            .put("inbounds", JSONArray().put(tun)
                .put(JSONObject().put("type", "mixed").put("tag", "mixed-in").put("listen", "127.0.0.1").put("listen_port", 10809)))
            .put("outbounds", JSONArray(outs).put(JSONObject().put("type", "direct").put("tag", "direct")))
            .put("route", JSONObject().put("rules", rules).put("final", proxy).put("auto_detect_interface", true)
                .put("default_domain_resolver", "dns"))
            .put("experimental", JSONObject().put("clash_api",
                JSONObject().put("external_controller", "127.0.0.1:9097").put("secret", secret)))
            .toString(2)
    }
}
