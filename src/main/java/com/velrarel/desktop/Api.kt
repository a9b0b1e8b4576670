package com.velrarel.desktop

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Api {
    /**
     * Sent as the User-Agent by get and postJson only; the proxied diagnostic requests do not set
     * it.
     */
    internal const val UA = "VeltrixVPN/Windows/${BuildInfo.BUILD}"

    fun normalize(input: String): String? {
        val t = input.trim()
        val url = if (t.startsWith("velrarel://")) {
            val query = runCatching { URI(t).rawQuery }.getOrNull() ?: return null
            val enc = query.split("&").firstOrNull { it.startsWith("url=") }
                ?.removePrefix("url=") ?: return null
            URLDecoder.decode(enc, "UTF-8")
        } else t
        // The match is cut after a token of 8 to 40 characters, so any trailing path or query
        // after the token is dropped.
        return Regex("(https?://[^\\s]+?/s/[A-Za-z0-9_-]{8,40})").find(url)?.groupValues?.get(1)
    }

    /**
     * Expects a link already passed through normalize, so that appending /app yields the
     * subscription endpoint.
     */
    suspend fun fetch(link: String): String = get("$link/app")
    suspend fun config(): String = get("${BuildInfo.PANEL_URL}/app/config")

    /**
     * A 404 gets its own not_found message, separate from other non-200 codes, so callers can tell
     * a missing link apart from a server error.
     */
    suspend fun get(url: String, accept: String? = null): String = withContext(Dispatchers.IO) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 15_000
        c.setRequestProperty("User-Agent", UA)
        if (accept != null) c.setRequestProperty("Accept", accept)
        try {
            val code = c.responseCode
            if (code == 404) throw IllegalStateException("not_found")
            if (code != 200) throw IllegalStateException("HTTP $code")
            c.inputStream.bufferedReader().use { it.readText() }
        } finally {
            c.disconnect()
        }
    }

    /**
     * Never throws on HTTP status. Codes of 400 and above are read from the error stream, a
     * missing stream becomes {} and an unparseable body becomes an empty JSONObject.
     */
    private suspend fun postJson(url: String, body: String): Pair<Int, JSONObject> = withContext(Dispatchers.IO) {
        val c = URL(url).openConnection() as HttpURLConnection
        c.connectTimeout = 10_000
        c.readTimeout = 20_000
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.setRequestProperty("User-Agent", UA)
        try {
            c.outputStream.use { it.write(body.toByteArray()) }
            val code = c.responseCode
            val txt = (if (code < 400) c.inputStream else c.errorStream)
                ?.bufferedReader()?.use { it.readText() } ?: "{}"
            code to (runCatching { JSONObject(txt) }.getOrDefault(JSONObject()))
        } finally {
            c.disconnect()
        }
    }

    /**
     * On a non-200 reply the server's error field becomes the message, or HTTP and the code when
     * it is blank; getString throws if a 200 reply lacks link.
     */
    suspend fun trial(ref: String): String {
        val body = JSONObject().put("device", Store.deviceId).put("ref", ref).put("app", "windows").toString()
        val (code, j) = postJson("${BuildInfo.PANEL_URL}/trial", body)
        if (code != 200) throw IllegalStateException(j.optString("error").ifBlank { "HTTP $code" })
        return j.getString("link")
    }

    suspend fun renew(link: String, planId: Int): String {
        // Posts only plan_id; the reply's url field is returned.
        val (code, j) = postJson("$link/renew", JSONObject().put("plan_id", planId).toString())
        if (code != 200) throw IllegalStateException(j.optString("error").ifBlank { "HTTP $code" })
        return j.getString("url")
    }
    // ── Diagnostics and speed test ──

    internal val vpnProxy: Proxy get() = Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", 10809))

    /**
     * Any exception, including a refused proxy, counts as false, as does any status outside 2xx.
     */
    suspend fun vpnWorks(): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            val c = URL("http://cp.cloudflare.com/generate_204").openConnection(vpnProxy) as HttpURLConnection
            c.connectTimeout = 8_000; c.readTimeout = 8_000
            try { c.responseCode in 200..299 } finally { c.disconnect() }
        }.getOrDefault(false)
    }

    /** Returns (download, upload) in Mbit/s, -1 where it could not be measured. onPhase is called with "down"/"up". */
    suspend fun speed(onPhase: (String) -> Unit): Pair<Double, Double> = withContext(Dispatchers.IO) {
        onPhase("down")
        val down = runCatching {
            // The timed span includes connecting and reading all 25,000,000 bytes, so the result
            // is a lower bound.
            val c = URL("https://speed.cloudflare.com/__down?bytes=25000000").openConnection(vpnProxy) as HttpURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 20_000
            val t = System.nanoTime(); var n = 0L
            c.inputStream.use { inp ->
                val buf = ByteArray(65536)
                while (true) { val r = inp.read(buf); if (r < 0) break; n += r }
            }
            c.disconnect()
            // For example, 25,000,000 bytes in 2 s gives 200,000,000 bits / 2 / 1e6 = 100 Mbit/s.
            mbps(n, System.nanoTime() - t)
        }.getOrDefault(-1.0)

        onPhase("up")
        val up = runCatching {
            // The zero-filled content does not matter; only its size is used.
            val body = ByteArray(5_000_000)
            val c = URL("https://speed.cloudflare.com/__up").openConnection(vpnProxy) as HttpURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 20_000
            c.requestMethod = "POST"; c.doOutput = true
            // Fixed-length mode streams the bytes out instead of buffering them all before
            // sending.
            c.setFixedLengthStreamingMode(body.size)
            val t = System.nanoTime()
            c.outputStream.use { it.write(body) }
            // Waits for the server's reply so that the clock stops after the upload completes, not
            // after the local write.
            c.responseCode
            val ns = System.nanoTime() - t
            c.disconnect()
            mbps(body.size.toLong(), ns)
        }.getOrDefault(-1.0)

        down to up
    }

    /**
     * A zero or negative interval yields -1, the same value as a failed measurement.
     */
    private fun mbps(bytes: Long, ns: Long): Double =
        if (ns <= 0) -1.0 else (bytes * 8.0) / (ns / 1e9) / 1e6

    /** One TCP connect with a timeout, for diagnostics. */
    suspend fun tcpOnce(host: String, port: Int): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // On failure the text is the exception's class name and message instead of a time.
        runCatching {
            Socket().use { s ->
                val t = System.nanoTime()
                s.connect(InetSocketAddress(host, port), 5_000)
                // Whole milliseconds, truncated, so a sub-millisecond connect shows 0 ms.
                true to "${(System.nanoTime() - t) / 1_000_000} ms"
            }
        }.getOrElse { e -> false to "${e.javaClass.simpleName}: ${e.message ?: ""}" }
    }

    /** One request through the VPN's SOCKS proxy. */
    suspend fun viaVpn(url: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        runCatching {
            val c = URL(url).openConnection(vpnProxy) as HttpURLConnection
            c.connectTimeout = 10_000; c.readTimeout = 10_000
            try {
                val code = c.responseCode
                // Only the first 60 characters of the trimmed body are kept; a body that cannot be
                // read becomes empty while the code is still reported.
                val body = runCatching { c.inputStream.bufferedReader().use { it.readText().trim().take(60) } }.getOrDefault("")
                (code in 200..299) to "HTTP $code $body".trim()
            } finally { c.disconnect() }
        }.getOrElse { e -> false to "${e.javaClass.simpleName}: ${e.message ?: ""}" }
    }

    /**
     * Returns nothing on success and throws with the server's error text or the code on any
     * non-200 reply.
     */
    suspend fun sendDiag(link: String, report: JSONObject) {
        val (code, j) = postJson("$link/diag", report.toString())
        if (code != 200) throw IllegalStateException(j.optString("error").ifBlank { "HTTP $code" })
    }

    /** TCP ping of a host: up to 3 tries; the time of the first that succeeds in ms, else -1. */
    suspend fun ping(host: String, port: Int): Int = withContext(Dispatchers.IO) {
        // The first try gets a 3 s timeout and later tries 5 s; runCatching swallows each failure
        // so the loop goes on.
        repeat(3) { i ->
            runCatching {
                Socket().use { s ->
                    val t = System.nanoTime()
                    s.connect(InetSocketAddress(host, port), if (i == 0) 3000 else 5000)
                    // Returns from the whole function on the first success; the floor of 1 keeps a
                    // very fast connect from reading as 0.
                    return@withContext ((System.nanoTime() - t) / 1_000_000).toInt().coerceAtLeast(1)
                }
            }
        }
        -1
    }
}
