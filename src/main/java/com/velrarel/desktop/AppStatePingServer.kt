/*
 * Pings one server and stores the time in pings, keyed by server id.
 */
package com.velrarel.desktop

suspend fun AppState.pingServer(s: Server) {
    val ms = Api.ping(s.host, s.port)
    pings.value = pings.value + (s.id to ms)
}
