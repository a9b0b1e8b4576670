/*
 * Runs the external core binary as a single shared controller. start() builds the config text
 * around a fresh random secret, and launchCore writes that config and spawns the binary, through
 * pkexec when one is found. It then polls the local HTTP API until it answers and samples the
 * traffic counters once a second until the process exits. Status, error and byte rates are
 * published through state flows. Process output fills a bounded log that reason() scans to turn a
 * failure into a message. stop() and stopBlocking() set userStop first, so the watcher treats the
 * exit as requested and does not reconnect.
 */
package com.velrarel.desktop

import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

// ---- Sing-box jezgro: start/stop/reconnect + API statistike ----
object Core {
    internal val isWindows = System.getProperty("os.name").startsWith("Windows", true)
    internal val binName = if (isWindows) "sing-box.exe" else "sing-box"
    private val resSub = if (isWindows) "windows" else "linux-x64"
    /**
     * Runs `id -u` once when the object is initialised; if the command fails, the user is treated
     * as not root.
     */
    private val isRoot = if (isWindows) false else runCatching {
        ProcessBuilder("id", "-u").redirectErrorStream(true).start().inputStream
            .bufferedReader().use { it.readText() }.trim() == "0"
    }.getOrDefault(false)
    // Putanja do izvršnog pkexec-a (samo van Windowsa i kad nije root);
    // bez njega se jezgro pokreće direktno.
    internal val pkexec: String? by lazy {
        // Resolved on first use; null means the core is spawned without an elevation wrapper.
        if (isWindows || isRoot) null
        else listOf("/usr/bin/pkexec", "/bin/pkexec").firstOrNull { File(it).canExecute() }
    }

    val status = MutableStateFlow(Status.Stopped)
    val error = MutableStateFlow<String?>(null)
    /**
     * Bytes per second in each direction, set by the watcher loop and reset to 0 when the process
     * exits or is stopped.
     */
    val down = MutableStateFlow(0L)
    val up = MutableStateFlow(0L)
    @Volatile var connectedAt = 0L

    /**
     * Guarded by synchronizing on the deque itself; addLog keeps only the newest 300 lines.
     */
    internal val logLines = ArrayDeque<String>()
    fun log(): String = synchronized(logLines) { logLines.joinToString("\n") }
    internal fun addLog(s: String) = synchronized(logLines) {
        logLines.addLast(s); while (logLines.size > 300) logLines.removeFirst()
    }

    /**
     * SupervisorJob keeps one failing child, such as the output reader, from cancelling the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal var proc: Process? = null
    /**
     * Holds the one current watcher; launchCore cancels the previous watcher before replacing it,
     * and stop() compares identity against it.
     */
    @Volatile internal var watch: Job? = null
    /**
     * Regenerated on each start and passed into the config builder; api() sends it as the bearer
     * token, so it must match the running config.
     */
    private var secret = ""
    @Volatile internal var userStop = false
    private const val MAX_RETRIES = 5
    /**
     * Kept so that reconnect attempts reuse the same config text and secret.
     */
    internal var lastConfig = ""

    /** Sing-box binarka iz <resources>/ ili resources/<platforma>/ (fallback). */
    fun getBinary(): File {
        val resDir = System.getProperty("compose.application.resources.dir")?.let { File(it) }
        val candidates = listOfNotNull(
            resDir?.let { File(it, binName) },
            File("resources/$resSub/$binName"),
            File("resources/linux/$binName")
        )
        // When no file is found, falls back to the bare name in the working directory; launchCore
        // then fails on exists().
        return candidates.firstOrNull { it.exists() } ?: File(binName)
    }

    fun start(config: (String) -> String) {
        // A second start while starting or running is ignored.
        if (status.value == Status.Starting || status.value == Status.Started) return
        userStop = false
        error.value = null
        secret = UUID.randomUUID().toString()
        lastConfig = config(secret)
        launchCore(attempt = 0)
    }

    private fun launchCore(attempt: Int) {
        status.value = Status.Starting
        watch?.cancel()
        watch = scope.launch {
            try {
                val bin = getBinary()
                if (!bin.exists())
                    throw IllegalStateException(if (Store.bosnian()) "Nedostaje $binName. Ponovo instaliraj aplikaciju." else "$binName is missing. Reinstall the app.")
                if (!isWindows) bin.setExecutable(true)
                // Rewritten on every attempt, and the log is cleared so that reason() only sees
                // output from this run.
                val cfg = File(Store.dataDir, "config.json"); cfg.writeText(lastConfig)
                synchronized(logLines) { logLines.clear() }
                val coreCmd = listOf(
                    bin.absolutePath, "run", "-c", cfg.absolutePath,
                    "-D", Store.dataDir.absolutePath, "--disable-color"
                )
                // pkexec pokreće jezgro kao root uz sistemski dijalog za lozinku.
                val cmd = pkexec?.let { listOf(it) + coreCmd } ?: coreCmd
                val p = ProcessBuilder(cmd).redirectErrorStream(true).start(); proc = p
                // A child coroutine copies each output line into the log until the stream closes.
                launch { p.inputStream.bufferedReader().forEachLine { addLog(it) } }
                // Čekaj da API jezgra odgovori (do 40 pokušaja po 250 ms).
                var ok = false
                var tries = 0
                // Waits at most about 40 × 250 ms = 10 s plus request timeouts, and stops early if
                // the process exits.
                while (tries < 40 && p.isAlive) {
                    if (api("/version") != null) { ok = true; break }
                    delay(250)
                    tries++
                }
                if (!ok) { p.destroy(); throw IllegalStateException(reason()) }
                connectedAt = System.currentTimeMillis()
                status.value = Status.Started
                var ld = -1L; var lu = -1L
                while (p.isAlive) {
                    // Brzina saobraćaja jednom u sekundi, iz razlike ukupnih brojača.
                    api("/connections")?.let { c ->
                        val d = c.optLong("downloadTotal"); val u = c.optLong("uploadTotal")
                        // The first sample only sets the baseline. For example, download totals of
                        // 5000 and then 7000 give down = 2000. Clamping hides a drop in the
                        // totals.
                        if (ld >= 0) { down.value = (d - ld).coerceAtLeast(0); up.value = (u - lu).coerceAtLeast(0) }
                        ld = d; lu = u
                    }
                    delay(1000)
                }
                down.value = 0; up.value = 0
                // Auto-reconnect na neočekivan pad jezgra.
                if (!userStop) {
                    error.value = reason()
                    // Attempts 0 to 4 may relaunch, so there are at most five relaunches, each
                    // after a 3 s pause. Returning skips Stopped because the new launch has
                    // already set Starting.
                    if (Store.reconnect && attempt < MAX_RETRIES) {
                        addLog("--- ponovno spajanje (${attempt + 1}) ---")
                        delay(3000)
                        if (!userStop) { launchCore(attempt + 1); return@launch }
                    }
                }
                status.value = Status.Stopped
            } catch (e: Exception) {
                // Rethrown so that cancelling the watcher is not reported as an error.
                if (e is CancellationException) throw e
                error.value = e.message ?: e.toString()
                status.value = Status.Stopped
            }
        }
    }

    /** Zašto nije uspjelo — poznati uzroci provjereni prije generičkog. */
    private fun reason(): String {
        val l = log(); val low = l.lowercase()
        // Known permission causes are checked before the generic log scan, and Windows and
        // non-Windows causes are checked separately.
        if (isWindows && (l.contains("Access is denied") || low.contains("access denied") || low.contains("elevat")))
            return if (Store.bosnian()) "Pokreni AdiLink VPN kao administrator." else "Run AdiLink VPN as administrator."
        if (!isWindows && (low.contains("not authorized") || low.contains("dismissed") ||
                low.contains("authentication failed")))
            return if (Store.bosnian()) "Potvrda je odbijena. Dozvoli pristup (lozinkom) da bi se VPN pokrenuo."
            else "Authorization was dismissed. Allow access to start the VPN."
        if (!isWindows && (low.contains("operation not permitted") || low.contains("permission denied") ||
                    low.contains("must be run as root") || (pkexec == null && !isRoot)))
            return if (Store.bosnian()) "VPN traži administratorska prava. Instaliraj 'pkexec' (polkit) ili pokreni kao root."
            else "The VPN needs admin rights. Install 'pkexec' (polkit) or run as root."
        // Uses the last FATAL or ERROR line, takes the text after its first "] ", and cuts it to
        // 200 characters.
        l.lines().lastOrNull { it.contains("FATAL") || it.contains("ERROR") }
            ?.substringAfter("] ")?.let { return it.take(200) }
        return if (Store.bosnian()) "VPN motor se ugasio." else "VPN engine stopped."
    }

    fun stop() {
        userStop = true
        // With no process ever started, stop() only marks the state as stopped.
        val p = proc ?: run { status.value = Status.Stopped; return }
        val w = watch
        status.value = Status.Stopping
        // The up-to-3 s wait runs on the IO scope, not on the caller's thread.
        scope.launch {
            p.destroy()
            if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly()
            // A start during the wait has replaced (and cancelled) w; its run is left alone.
            if (watch !== w) return@launch
            w?.cancel(); down.value = 0; up.value = 0; connectedAt = 0
            status.value = Status.Stopped
        }
    }

    /**
     * Sinhrono gašenje jezgra: čeka do 3 s na izlaz procesa,
     * a zatim ga ubija ako je još živ.
     */
    fun stopBlocking() {
        userStop = true
        val p = proc ?: return
        p.destroy()
        // runCatching swallows an interrupted wait, so the forcible kill still runs.
        runCatching { p.waitFor(3, TimeUnit.SECONDS) }
        if (p.isAlive) p.destroyForcibly()
    }

    /**
     * Returns null on any exception or on a non-200 response. NO_PROXY keeps a system proxy out of
     * the loopback call, and the short timeouts keep the polling loops responsive.
     */
    internal fun api(path: String): JSONObject? = runCatching {
        val c = URL("http://127.0.0.1:9097$path")
            .openConnection(Proxy.NO_PROXY) as HttpURLConnection
        c.connectTimeout = 800; c.readTimeout = 1500
        c.setRequestProperty("Authorization", "Bearer $secret")
        // disconnect runs in finally, so the connection is released on both success and failure.
        try { if (c.responseCode != 200) null
        else JSONObject(c.inputStream.bufferedReader().readText()) } finally { c.disconnect() }
    }.getOrNull()
}
