package com.velrarel.desktop

/** Opens one TCP connection to the server and pairs the server with the result. */
suspend fun probeServer(s: Server): Pair<Server, Pair<Boolean, String>> =
    s to Api.tcpOnce(s.host, s.port)
