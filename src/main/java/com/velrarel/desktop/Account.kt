/*
 * Turns the panel's JSON reply into an immutable Account that the screens read from AppState.
 * Required keys use get* calls, which throw when a key is missing. Other keys use opt* calls,
 * which fall back to empty strings, zero, -1 for the selection, or empty lists. Nested arrays
 * become Server, HistoryItem and RenewPlan lists, the ref object becomes a RefInfo, and the
 * features object goes to Features.parse.
 */
package com.velrarel.desktop

import org.json.JSONArray
import org.json.JSONObject

/** Nalog s panela: podaci pretplate, serveri i mogućnosti (features). */
data class Account(
    val brand: String,
    val support: String,
    val supportUrl: String,
    val username: String,
    val plan: String,
    val status: String,
    val canConnect: Boolean,
    val expiresAt: Long,
    val createdAt: Long,
    val usedBytes: Long,
    val limitBytes: Long,   // 0 = bez ograničenja
    val devices: Int,
    val servers: List<Server>,
    val selectedServer: Int = -1,
    val history: List<HistoryItem> = emptyList(),
    val plans: List<RenewPlan> = emptyList(),
    val ref: RefInfo? = null,
    val features: Features = Features(),
) {
    companion object {
        /** Reads the panel's /app JSON (snake_case keys); malformed JSON, or no status, can_connect or servers, throws. */
        fun parse(json: String): Account {
            val o = JSONObject(json)
            // Lists the objects of an array. A null array has length 0, so the a!! in the lambda
            // never runs, and an element that is not an object throws.
            fun objs(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
            // Nested entries also throw when a get* key is missing: a server needs id, name, host
            // and port, a history item needs ts and text, a plan needs id and name, and ref needs
            // code. A server without outbounds gets an empty array, a missing kind becomes
            // "server", and each hop becomes a (country, city) pair with empty strings for absent
            // keys.
            return Account(
                brand = o.optString("brand"),
                support = o.optString("support"),
                supportUrl = o.optString("support_url"),
                username = o.optString("username"),
                plan = o.optString("plan"),
                status = o.getString("status"),
                canConnect = o.getBoolean("can_connect"),
                expiresAt = o.optLong("expires_at"),
                createdAt = o.optLong("created_at"),
                usedBytes = o.optLong("used_bytes"),
                limitBytes = o.optLong("limit_bytes"),
                devices = o.optInt("devices"),
                servers = objs(o.getJSONArray("servers")).map { s ->
                    Server(
                        s.getInt("id"), s.getString("name"), s.optString("city"), s.optString("country"),
                        s.getString("host"), s.getInt("port"), s.optJSONArray("outbounds") ?: JSONArray(),
                        s.optString("kind", "server"), strings(s.optJSONArray("tags")),
                        objs(s.optJSONArray("hops")).map { it.optString("country") to it.optString("city") },
                    )
                },
                selectedServer = o.optInt("selected_server", -1),
                history = objs(o.optJSONArray("history")).map { HistoryItem(it.getLong("ts"), it.getString("text")) },
                plans = objs(o.optJSONArray("plans")).map { RenewPlan(it.getInt("id"), it.getString("name"), it.optInt("days"), it.optDouble("price")) },
                ref = o.optJSONObject("ref")?.let { RefInfo(it.getString("code"), it.optInt("days"), it.optInt("invited"), it.optInt("rewarded")) },
                features = Features.parse(o.optJSONObject("features")),
            )
        }
    }
}
