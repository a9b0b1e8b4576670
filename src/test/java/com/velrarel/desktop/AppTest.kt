/*
 * Runs the app's main classes in child JVMs and checks their exit codes and output. It also tests
 * the language lookup, the accent colour, and the speed test without a tunnel. Stands.reset() runs
 * before each test.
 */
package com.velrarel.desktop

import androidx.compose.runtime.mutableStateOf
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The program's start, Shots, look and language, and the speed test. */
class AppTest {
    @BeforeEach fun reset() = Stands.reset()

    /**
     * Starts a headless child on this test's classpath, forwarding three system properties. An
     * unset property is passed as the text "null" by the string template, and inheritIO sends the
     * child's output to the test log.
     */
    private fun java(main: String, vararg args: String): Process = ProcessBuilder(
        listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp", System.getProperty("java.class.path"),
            "-Djava.awt.headless=true") +
            listOf("java.util.prefs.userRoot", "velrarel.panel", "velrarel.netcheck").map { "-D$it=${System.getProperty(it)}" } +
            main + args,
    ).inheritIO().start()

    @Test fun `a second start hands its deep link to the running one and exits`() {
        val url = "velrarel://open?url=${Stands.link}"
        // The test listens on this loopback port before starting the child. The child must then
        // send the link as its first line and exit with code 0, each step within 60 s.
        ServerSocket(47913, 5, InetAddress.getLoopbackAddress()).use { running ->
            val p = java("com.velrarel.desktop.MainKt", url)
            running.soTimeout = 60_000
            assertEquals(url, running.accept().use { it.getInputStream().bufferedReader().readLine() })
            assertTrue(p.waitFor(60, TimeUnit.SECONDS))
            assertEquals(0, p.exitValue())
        }
    }

    @Test fun `Shots renders every view`() {
        // The folder is wiped first, so images from an earlier run cannot pass the size check;
        // each view's image must exceed 5000 bytes.
        val dir = File("target/shots").apply { deleteRecursively() }
        val p = java("com.velrarel.desktop.Shots", dir.path)
        assertTrue(p.waitFor(180, TimeUnit.SECONDS))
        assertEquals(0, p.exitValue())
        for (v in listOf("home", "locations", "security", "account", "diagnostics", "login"))
            assertTrue(File(dir, "$v.png").length() > 5_000, v)
    }

    @Test fun `language and accent follow the settings, the admin lock wins`() {
        Store.lang = "bs"
        assertEquals("da", t("yes", "da"))
        // With the lock set, adminLang overrides the user's "bs".
        Store.adminLang = "en"; Store.langLocked = true
        assertEquals("yes", t("yes", "da"))
        Store.accent = "plava"
        assertEquals(C.accents["plava"], C.accent)
    }

    /**
     * With no tunnel, both directions report "error" and the run flag returns to false; English is
     * set so the expected text matches.
     */
    @Test fun `speed test with no tunnel reports errors`() {
        Store.lang = "en"
        val speed = mutableStateOf(""); val run = mutableStateOf(true)
        runBlocking { diagnosticsSpeedTest(speed, run) }
        assertEquals("↓ error    ↑ error", speed.value)
        assertFalse(run.value)
    }
}
