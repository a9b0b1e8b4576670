/*
 * Builds a demo account and app state, then draws the root composable offscreen once per tab and
 * once for the logged-out screen, saving each frame as a PNG. Core's shared status and traffic
 * values are set before each tab scene, so the first tab shows a live connection and the others a
 * stopped one. The process exits explicitly after the last image.
 */
package com.velrarel.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.unit.Density
import java.io.File
import kotlin.system.exitProcess
import org.jetbrains.skia.EncodedImageFormat
import org.json.JSONArray
import org.json.JSONObject

/**
 * Renders every view of the UI from the real composables with demo data
 * into PNG files in the given directory (default ./shots).
 */
object Shots {
    @JvmStatic
    fun main(args: Array<String>) {
        // The first argument, if given, replaces the default directory, and mkdirs also creates
        // any missing parents.
        val dir = File(args.getOrElse(0) { "shots" }).apply { mkdirs() }
        // All demo servers share this one outbound array.
        val vless = JSONArray().put(JSONObject().put("type", "vless"))

        fun srv(id: Int, name: String, city: String, cc: String,
                tags: List<String> = emptyList(), kind: String = "server",
                hops: List<Pair<String, String>> = emptyList()) =
            Server(id, name, city, cc, "10.0.0.$id", 443,
                   vless, kind, tags, hops)

        // Times are millisecond offsets from now: 24 days ahead and 40 days back; 12L * 1024³ is
        // 12 GiB.
        val demo = Account(
            "Sample Net", "@samplenet", "", "demo", "Premium 30 dana", "active", true,
            System.currentTimeMillis() + 24L * 24 * 3600_000, System.currentTimeMillis() - 40L * 24 * 3600_000,
            12L * 1024 * 1024 * 1024, 0L, 3,
            listOf(
                srv(1, "DE Falkenstein", "Falkenstein", "DE", listOf("p2p")),
                srv(2, "NL Amsterdam", "Amsterdam", "NL", listOf("streaming")),
                srv(3, "CH Zurich", "Zurich", "CH", listOf("special")),
                srv(4, "US New York", "New York", "US", listOf("gaming", "streaming")),
                srv(100001, "Njemačka → Švicarska", "Zurich", "CH", kind = "double",
                    hops = listOf("DE" to "Falkenstein", "CH" to "Zurich")),
            ), selectedServer = 1,
            history = listOf(HistoryItem(System.currentTimeMillis() - 86400_000, "Produžen · Premium 30 dana")),
            plans = listOf(RenewPlan(2, "Premium 30 dana", 30, 5.0),
                           RenewPlan(3, "Premium 90 dana", 90, 12.0)),
            ref = RefInfo("SAMPLE7", 7, 3, 1),
        )

        val state = AppState(demo).apply {
            // Pings are keyed by server id, so the chain entry 100001 gets a value too.
            pings.value = mapOf(1 to 28, 2 to 41, 3 to 55, 4 to 112, 100001 to 63)
        }
        val views = listOf("home", "locations", "security", "account", "diagnostics")
        // The index i goes to Root, so list order picks the view; the names only label the files.
        views.forEachIndexed { i, tab ->
            if (i == 0) { // hero ukljucen: stanje "connected"
                // 3725_000 ms puts the start 1 h 2 min 5 s in the past.
                Core.connectedAt = System.currentTimeMillis() - 3725_000
                Core.down.value = 3_400_000
                Core.up.value = 420_000
                Core.status.value = Status.Started
            } else {
                Core.status.value = Status.Stopped
            }
            val scene = ImageComposeScene(1180, 800,
                density = Density(1f)) { Root(state, i) }
            // Time is in nanoseconds; a first frame at 0 and a second at 1.2 s lets time-based
            // content advance before capture.
            scene.render(0L)
            File(dir, "$tab.png").writeBytes(
                scene.render(1_200_000_000L).encodeToData(EncodedImageFormat.PNG)!!.bytes)
            // Each scene is closed before the next one is made.
            scene.close()
            println("ok $tab")
        }

        // login screen
        val login = AppState(null).apply { loggedIn.value = false }
        val scene = ImageComposeScene(1180, 800,
            density = Density(1f)) { Root(login) }
        scene.render(0L)
        File(dir, "login.png").writeBytes(
            scene.render(500_000_000L).encodeToData(EncodedImageFormat.PNG)!!.bytes)
        scene.close()
        println("ok login")
        // Ends the JVM with status 0 even if other threads are still running.
        exitProcess(0)
    }
}
