package com.velrarel.desktop

import java.io.File
import java.net.URLEncoder
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** Account actions through AppState against the panel's stand-in. */
class PanelTest {
    @BeforeEach fun reset() = Stands.reset()

    private fun loggedIn() = ready().apply {
        login("velrarel://open?url=" + URLEncoder.encode(Stands.link, "UTF-8"))
        waitFor { pings.value.size == 3 }
    }

    @Test fun `deep link logs in, saves the account and pings its servers`() {
        val st = loggedIn()
        assertEquals(Stands.link, Store.link)
        assertTrue(st.loggedIn.value)
        val acc = st.account.value!!
        // Server at index 2 is the one with two hops.
        assertEquals(listOf("DE" to "Loopback", "NL" to "Loopback"), acc.servers[2].hops)
        assertEquals("DEMO7", acc.ref?.code)
        assertEquals(2, acc.plans.size)
        // One ping is positive and the other is -1.
        assertTrue(st.pings.value[1]!! > 0)
        assertEquals(-1, st.pings.value[2])
        // Automatic choice: the reachable plain server; then manual choice and favourites.
        assertEquals(1, st.currentServer()?.id)
        // A manual choice overrides the automatic one, and toggling a favourite saves its id in
        // Store.
        st.select(2); st.toggleFavorite(1)
        assertEquals(2, st.currentServer()?.id)
        assertEquals(setOf(1), Store.favorites)
    }

    @Test fun `a text that is no link and an unknown link get their messages`() {
        val st = ready()
        // Text that is not a link is refused at once; the unknown link needs a panel round trip,
        // so that message is awaited.
        st.login("hello")
        assertEquals(t("That doesn't look like your access link.", "To nije ispravan pristupni link. Kopiraj ga ponovo."), st.message.value)
        st.login("${Stands.panel}/s/unknown00000")
        waitFor { st.message.value == t("Account not found. Ask support for a new link.", "Nalog nije pronađen. Traži novi link od podrške.") }
        assertFalse(st.loggedIn.value)
    }

    @Test fun `trial shows the panel's refusal`() {
        val st = ready()
        // The code is padded with spaces, and the expected message is the panel's own text, not
        // passed through t.
        st.trial(" FRIEND ")
        waitFor { st.message.value == "No free trial is available for this device." }
    }

    @Test fun `login config locks the admin language and a forced update blocks connect`() {
        // The account JSON is saved before AppState exists, so the new state starts from it.
        Store.accountJson = java.net.URL("${Stands.link}/app").readText()
        val st = ready()
        assertTrue(Store.langLocked && Store.bosnian())
        assertEquals("Ova verzija aplikacije više ne radi. Ažuriraj na novu verziju.", st.mustUpdate.value)
        st.connect()
        // Connect is refused with the same text as the update notice, and no engine starts.
        assertEquals(st.mustUpdate.value, st.message.value)
        assertEquals(Status.Stopped, Core.status.value)
    }

    @Test fun `update check takes the panel's advertised build`() {
        val st = ready()
        waitFor { st.update.value != null }
        assertEquals(UpdateInfo(15, "1.0.15", "${Stands.panel}/download/windows"), st.update.value)
    }

    @Test fun `renew sends to the payment page`() {
        val st = loggedIn()
        // Renewal is requested for plan 2.
        st.renew(2)
        waitFor { st.message.value == t("Finish the payment in your browser, then come back.", "Završi plaćanje u browseru i vrati se ovdje.") }
    }

    @Test fun `a refresh with a link no longer known says so`() {
        // The saved link is set before the state is built; building it alone is enough to bring
        // the refusal message.
        Store.link = "${Stands.panel}/s/gone00000000"
        val st = AppState()
        waitFor { st.message.value == t("Your access link is no longer valid.", "Tvoj pristupni link više ne važi.") }
    }

    @Test fun `diagnostics report reaches the panel`() {
        val st = loggedIn()
        var done: Boolean? = null
        // The callback reports success; done is only read after the poll sees it set.
        st.sendDiag { done = it }
        waitFor { done != null }
        assertTrue(done!!)
        val kept = JSONObject(File("stubs/diag-reports.jsonl").readLines().last())
        assertEquals("demo0001access", kept.getString("token"))
        val servers = kept.getJSONObject("report").getJSONArray("servers")
        assertEquals(2, servers.length())
        // Of the two servers in the report, one passed and one failed.
        assertEquals(setOf(true, false), (0 until 2).map { servers.getJSONObject(it).getBoolean("ok") }.toSet())
    }

    @Test fun `log out clears state and the saved link`() {
        val st = loggedIn()
        // A server is selected first, so the test also proves logout resets the saved choice to
        // -1.
        st.select(1)
        st.logout()
        assertEquals(null, st.account.value)
        assertFalse(st.loggedIn.value)
        assertEquals("", Store.link)
        assertEquals(-1, Store.selectedServer)
    }
}
