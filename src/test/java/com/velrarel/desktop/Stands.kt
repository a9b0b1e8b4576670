package com.velrarel.desktop

import java.io.File
import java.net.Socket
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject

/** The panel's stand-in (stubs/panel), started once for the test run unless already listening. */
object Stands {
    val panel: String = System.getProperty("velrarel.panel")
    val link = "$panel/s/demo0001access"
    private val port = panel.substringAfterLast(':').toInt()

    fun start() {
        if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
        val p = ProcessBuilder("python3", "stubs/panel", "$port").redirectOutput(File("target/panel.log")).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        waitFor { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
    }

    /** Fresh preferences and a running panel, before each test. */
    fun reset() {
        Preferences.userRoot().node("com/velrarel/vpn").clear()
        start()
    }

    /** The stand-in's account as a paid one: built here, in test code alone. */
    fun paid(): Account = Account.parse(JSONObject(java.net.URL("$link/app").readText()).put("status", "active").put("can_connect", true).toString())
}

fun waitFor(ms: Long = 15_000, what: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!what()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}

/** A state made as the window makes it, once the panel's login config has arrived and been applied. */
fun ready() = AppState().apply {
    waitFor { loginCfg.value != LoginConfig() }
    runBlocking(Dispatchers.Main) {}
}
