package com.velrarel.desktop

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Connecting through AppState and the real Core, running the engine's stand-in (stubs/sing-box). */
class EngineTest {
    @BeforeEach fun reset() = Stands.reset()

    @AfterEach fun stop() {
        Core.stop(); waitFor { Core.status.value == Status.Stopped }
    }

    private fun connected(proto: String = "vless") = AppState(Stands.paid()).apply {
        setProtocol(proto); connect()
        waitFor { Core.status.value == Status.Started }
    }

    private fun config() = JSONObject(Core.lastConfig)
    /**
     * True if any entry in the last config's outbounds array has the given type; the config is
     * parsed again on every call.
     */
    private fun outbound(type: String) = config().getJSONArray("outbounds").let { o -> (0 until o.length()).any { o.getJSONObject(it).getString("type") == type } }

    @Test fun `connect reads the rates and disconnect stops`() {
        val st = connected()
        // Each pass sends one request through the tunnel, so traffic keeps flowing until both
        // counters have moved.
        waitFor {
            runBlocking { Api.viaVpn("${Stands.panel}/app/config") }
            Core.down.value > 0 && Core.up.value > 0
        }
        st.toggle()
        waitFor { Core.status.value == Status.Stopped }
        // Once stopped, the download counter reads back as zero.
        assertEquals(0L, Core.down.value)
    }

    @Test fun `connecting again while the last stop waits keeps the new engine`() {
        val st = connected()
        // Connects again without waiting for Stopped; the sleep gives the earlier stop time to
        // finish, and the engine must still be Started and answering its API afterwards.
        Core.stop(); st.connect()
        Thread.sleep(3500)
        assertEquals(Status.Started, Core.status.value)
        assertTrue(Core.api("/version") != null)
    }

    @Test fun `an expired account is refused and no engine starts`() {
        // The account comes from the panel unchanged, unlike paid(), which forces it active and
        // able to connect.
        val st = AppState(Account.parse(java.net.URL("${Stands.link}/app").readText()))
        st.connect()
        // The refusal is checked at once, with no waiting.
        assertEquals(t("Your subscription has expired.", "Pretplata je istekla. Produži je da se možeš spojiti."), st.message.value)
        assertEquals(Status.Stopped, Core.status.value)
    }

    @Test fun `a dead engine is started again`() {
        connected()
        val first = Core.proc!!
        // The process is killed outside Core, so the test waits for the status to drop and then to
        // come back.
        first.toHandle().destroyForcibly()
        waitFor { Core.status.value != Status.Started }
        waitFor { Core.status.value == Status.Started }
        assertNotSame(first, Core.proc)
    }

    @Test fun `auto falls back to Shadowsocks when traffic does not pass`() {
        // Auto mode first builds a VLESS outbound; the fallback message can take up to 30 seconds.
        val st = connected("auto")
        assertTrue(outbound("vless"))
        waitFor(30_000) { st.message.value == t("VLESS is blocked on this network. Switching to Shadowsocks…", "VLESS ne prolazi na ovoj mreži. Prebacujem na Shadowsocks…") }
        waitFor { outbound("shadowsocks") && Core.status.value == Status.Started }
        assertFalse(outbound("vless"))
    }

    @Test fun `security, protocol and location changes rebuild a running tunnel`() {
        val st = connected()
        // A lambda rather than a value, so each call reads the config as it is then.
        val dns = { config().getJSONObject("dns").getJSONArray("servers").getJSONObject(0) }
        assertEquals("proxy", dns().getString("detour"))
        assertTrue(config().getJSONArray("inbounds").getJSONObject(0).getBoolean("strict_route"))
        assertTrue(config().toString().contains("stun"))
        st.setDns(false); st.setIpLeak(false); st.setWebrtc(false)
        st.setSplitApps(setOf("steam.exe")); st.setSplitOn(true)
        st.setProtocol("shadowsocks")
        // Waiting for the Shadowsocks outbound ensures the assertions below read the rebuilt
        // config.
        waitFor { outbound("shadowsocks") && Core.status.value == Status.Started }
        assertEquals("local", dns().getString("type"))
        assertFalse(config().getJSONArray("inbounds").getJSONObject(0).getBoolean("strict_route"))
        assertFalse(config().toString().contains("stun"))
        assertTrue(config().toString().contains("\"process_name\":[\"steam.exe\"]"))
        // Selecting 100001 must leave the route ending at hop2, with three outbounds in all.
        st.select(100001)
        waitFor { config().getJSONObject("route").getString("final") == "hop2" && Core.status.value == Status.Started }
        assertEquals(3, config().getJSONArray("outbounds").length())
    }
}
