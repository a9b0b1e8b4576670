/*
 * Login-time flags and a feature set, read from JSON text.
 */
package com.velrarel.desktop

import org.json.JSONObject

data class LoginConfig(
    val trial: Boolean = true,
    val ref: Boolean = true,
    val features: Features = Features(),
) {
    companion object {
        /**
         * Throws on malformed JSON; a missing or non-boolean flag becomes true, and Features.parse
         * gets null when features is absent or not an object.
         */
        fun parse(json: String): LoginConfig {
            val o = JSONObject(json)
            return LoginConfig(
                trial = o.optBoolean("trial", true),
                ref = o.optBoolean("ref", true),
                features = Features.parse(o.optJSONObject("features")),
            )
        }
    }
}
