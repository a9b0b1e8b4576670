/*
 * Holds the desktop client's observable state in MutableStateFlows seeded from Store, and exposes
 * the actions the UI calls to change it. Setters write both the flow and Store. Settings that
 * affect the tunnel go through reconnectIfOn, which stops Core and calls connect again only while
 * status is Started. connect picks a server via currentServer and a protocol via
 * effectiveProtocol, then starts Core. watchConnection then probes traffic and may set fallbackSS
 * and reconnect. All coroutines share one Main-dispatcher scope under a SupervisorJob, so one
 * failing child does not cancel the others.
 */
package com.velrarel.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sve stanje aplikacije na jednom mjestu: jedan izvor (nalog, status, pingovi, postavke),
 * UI samo čita i poziva akcije.
 */
class AppState(private val demo: Account? = null) {
  /**
   * With a SupervisorJob, a failed launch such as a ping or a refresh does not cancel the periodic
   * refresh loop or other running work.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

  /**
   * A demo account wins. Otherwise the cached JSON is parsed, and a blank cache or a parse failure
   * leaves the account null instead of throwing from the constructor.
   */
  val account = MutableStateFlow(demo ?: Store.accountJson.takeIf { it.isNotBlank() }?.let { runCatching { Account.parse(it) }.getOrNull() })
  /**
   * Logged-in follows the saved link, not the account, so a saved link with an unparsable cached
   * account still counts as logged in and triggers a refresh.
   */
  val loggedIn = MutableStateFlow(demo != null || Store.link.isNotBlank())
  val loading = MutableStateFlow(false)
  val message = MutableStateFlow<String?>(null)
  /**
   * Maps server id to ping. currentServer treats negative values as unusable and a missing id as
   * 9999.
   */
  val pings = MutableStateFlow<Map<Int, Int>>(emptyMap())
  val selected = MutableStateFlow(Store.selectedServer)
  val favorites = MutableStateFlow(Store.favorites)
  val protocol = MutableStateFlow(Store.protocol)
  val autoConnect = MutableStateFlow(Store.autoConnect)
  val reconnectOn = MutableStateFlow(Store.reconnect)
  /**
   * Rebuilt by login and secChanged. connect does not read it and builds its own options from the
   * account.
   */
  val sec = MutableStateFlow(SecurityOptions.from(account.value))

  // Izbor aplikacija za dijeljeno rutiranje.
  val splitOn = MutableStateFlow(Store.splitOn)
  val splitApps = MutableStateFlow(Store.splitApps)

  val status: StateFlow<Status> = Core.status
  val error: StateFlow<String?> = Core.error

  val update = MutableStateFlow<UpdateInfo?>(null)
  val loginCfg = MutableStateFlow(LoginConfig())
  val mustUpdate = MutableStateFlow<String?>(null)

  /**
   * Demo mode skips network calls, persisted features, the refresh loop and auto-connect.
   */
  init {
    if (demo == null) {
      // Primijeni zadnje poznate mogućnosti (jezik admina, zaključavanje) prije svega.
      account.value?.let { applyFeatures(it.features) }
      if (loggedIn.value) refresh(silent = true)
      // Provjera nadogradnje, osim ako je admin isključi.
      if (account.value?.features?.updates ?: true) checkUpdate()
      // Login-ekran config (jezik admina, ponašanje) – radi i prije prijave.
      scope.launch {
        runCatching { LoginConfig.parse(Api.config()) }.getOrNull()?.let {
          loginCfg.value = it
          // Login-screen features apply only while logged out, so they never override a logged-in
          // account's own features.
          if (!loggedIn.value) applyFeatures(it.features)
        }
      }
      // Every 600,000 ms (10 minutes) a silent refresh runs while logged in. The loop lasts as
      // long as the scope.
      scope.launch { while (true) { delay(600_000); if (loggedIn.value) refresh(silent = true) } }
      if (Store.autoConnect && loggedIn.value) scope.launch { delay(1500); connect() }
    }
  }

  /**
   * Pushes the admin language settings into Store and computes mustUpdate. For example, minWindows
   * 120 against BUILD 118 yields updateMsg, or the default text if it is blank, while an equal or
   * lower value clears it. A blocking result with no known update triggers checkUpdate.
   */
  internal fun applyFeatures(f: Features) {
    Store.adminLang = f.langDefault
    Store.langLocked = !f.language
    // When the required minimum is above this build, connect() is blocked with the admin text or
    // the default message.
    mustUpdate.value = if (f.minWindows > BuildInfo.BUILD) {
      f.updateMsg.ifBlank { t("This version no longer works. Please update.", "Ova verzija aplikacije više ne radi. Ažuriraj na novu verziju.") }
    } else null
    if (mustUpdate.value != null && update.value == null) checkUpdate()
  }

  /**
   * Input that Api.normalize rejects never reaches the network. On success, the link and raw JSON
   * are saved before the flows change, then features apply and every server is pinged. Any
   * exception leaves the old state and only sets message, with "not_found" mapped to its own text.
   */
  fun login(input: String, autoConnect: Boolean = false) {
    val link = Api.normalize(input)
    if (link == null) { message.value = t("That doesn't look like your access link.", "To nije ispravan pristupni link. Kopiraj ga ponovo."); return }
    scope.launch {
      loading.value = true
      try {
        val json = Api.fetch(link)
        val acc = Account.parse(json)
        Store.link = link; Store.accountJson = json
        account.value = acc; sec.value = SecurityOptions.from(acc); applyFeatures(acc.features); loggedIn.value = true
        pingAll()
        // Connects after 1.5 s only if still Stopped, so a connection started in the meantime is
        // not restarted.
        if (autoConnect) { delay(1500); if (status.value == Status.Stopped) connect() }
      } catch (e: Exception) {
        message.value = if (e.message == "not_found") t("Account not found. Ask support for a new link.", "Nalog nije pronađen. Traži novi link od podrške.") else t("Can't reach the server: ", "Ne mogu dohvatiti nalog: ") + e.message
      } finally {
        loading.value = false
      }
    }
  }

  fun trial(ref: String) {
    scope.launch {
      loading.value = true
      try {
        // The returned link goes to login, which launches its own coroutine and manages loading
        // itself.
        val link = Api.trial(ref.trim())
        loading.value = false
        login(link)
      } catch (e: Exception) {
        message.value = e.message ?: t("Trial is not available.", "Probni nalog trenutno nije dostupan.")
      } finally {
        loading.value = false
      }
    }
  }

  fun renew(planId: Int) {
    val link = Store.link; if (link.isBlank()) return
    scope.launch {
      loading.value = true
      try {
        val url = Api.renew(link, planId)
        openUrl(url)
        message.value = t("Finish the payment in your browser, then come back.", "Završi plaćanje u browseru i vrati se ovdje.")
        // Refreshes six times at 20 s intervals, about two minutes, so the account updates once
        // payment completes. loading stays true throughout.
        repeat(6) { delay(20_000); refresh(silent = true) }
      } catch (e: Exception) {
        message.value = e.message
      } finally {
        loading.value = false
      }
    }
  }

  // --- Odabir protokola: "auto" ako admin ne dozvoli biranje ---
  private fun chosenProtocol(): String =
    if (account.value?.features?.protocol == false) "auto" else protocol.value

  // Efektivni protokol za trenutno spajanje. "auto" = VLESS, a dinamički prebaci na
  // Shadowsocks ako VLESS na ovoj mreži ne prolazi.
  private var fallbackSS = false
  /**
   * fallbackSS only overrides auto. When the admin disables protocol choice, chosenProtocol
   * already yields auto.
   */
  private fun effectiveProtocol(): String =
    if (fallbackSS && chosenProtocol() == "auto") "shadowsocks" else chosenProtocol()

  // Nakon što jezgra krene, sačekaj dok je stabilna pa provjeri prolazi li promet. Ako
  // auto-VLESS ne prolazi a imamo Shadowsocks, automatski prebaci na SS. (Ne vrti se kad
  // je protokol ručno biran.)
  private fun watchConnection() {
    // Gives up after 150 polls of 100 ms. Skips probing for a hand-picked protocol or when
    // fallback is already active, so Shadowsocks is tried once until disconnect, select or
    // setProtocol clears fallbackSS.
    scope.launch {
      // 1) Čekaj dok status bude Started (max ~15 s).
      var n = 0
      while (status.value != Status.Started && n++ < 150) delay(100)
      if (status.value != Status.Started || chosenProtocol() != "auto" || fallbackSS) return@launch
      // 2) Pusti core da se stabilizira prije prve probe.
      delay(2000)
      // 3) Provjeri prolazi li promet.
      var ok = Api.vpnWorks()
      // A failed probe gets one retry after 3 s.
      if (!ok) { delay(3000); ok = Api.vpnWorks() }
      // Counts Shadowsocks as usable only if the current server has an outbound of type
      // shadowsocks. No server gives false.
      val usable = currentServer()?.let { s -> (0 until s.outbounds.length()).any { s.outbounds.getJSONObject(it).optString("type") == "shadowsocks" } } ?: false
      // Missing features leave ssFallback on. fallbackSS is set before reconnectIfOn so the next
      // connect picks shadowsocks.
      if (!ok && usable && (account.value?.features?.ssFallback ?: true)) {
        fallbackSS = true
        message.value = t("VLESS is blocked on this network. Switching to Shadowsocks…", "VLESS ne prolazi na ovoj mreži. Prebacujem na Shadowsocks…")
        reconnectIfOn()
      } else if (!ok) {
        // Spojeno je, ali promet ne prolazi: jasna poruka umjesto tihog problema.
        message.value = t("Connected, but traffic does not pass. See Diagnostics.", "Spojeno, ali promet ne prolazi. Pogledaj Dijagnostiku.")
      }
    }
  }

  fun refresh(silent: Boolean = false) {
    val link = Store.link; if (link.isBlank()) return
    scope.launch { refreshAccount(silent, link) }
  }

  fun pingAll() {
    account.value?.servers?.forEach { s ->
      scope.launch { pingServer(s) }
    }
  }

  // Pametan odabir lokacije: ručno odabrana (selected), ili auto = najmanji valjan ping.
  fun currentServer(): Server? {
    // A manual selection wins if its id exists. Otherwise non-chain servers are preferred (all
    // servers if none are non-chain), negatives are dropped, and the lowest ping wins. For pings
    // {1:40, 2:-1}, with server 3 unpinged, server 1 is picked: 2 is dropped and 3 counts as 9999.
    // If every ping is negative, the first preferred server is returned.
    val list = account.value?.servers ?: return null
    if (list.isEmpty()) return null
    list.firstOrNull { it.id == selected.value }?.let { return it }
    val p = pings.value
    val real = list.filter { !it.isChain }.ifEmpty { list }
    return real.filter { (p[it.id] ?: 9999) >= 0 }
      .minByOrNull { p[it.id] ?: 9999 } ?: real.first()
  }

  // --- VPN kontrole ---
  fun connect() {
    // Checks run in order: account, forced update, account status, server. Each failure sets
    // message and returns before Core is touched.
    val acc = account.value ?: return run { message.value = t("Log in first.", "Prvo se prijavi.") }
    mustUpdate.value?.let { message.value = it; return }
    if (!acc.canConnect) {
      message.value = when (acc.status) {
        "expired", "grace" -> t("Your subscription has expired.", "Pretplata je istekla. Produži je da se možeš spojiti.")
        "limited" -> t("Your data limit is used up.", "Potrošio si sav promet.")
        "devices" -> t("Too many devices. Try again in 15 minutes.", "Previše uređaja. Pokušaj ponovo za 15 minuta.")
        else -> t("Your account is disabled.", "Nalog je ugašen. Javi se podršci.")
      }
      return
    }
    val server = currentServer() ?: return run { message.value = t("No servers available.", "Trenutno nema dostupnih servera.") }
    val s = SecurityOptions.from(acc)
    val proto = effectiveProtocol()
    // Core supplies the secret to the lambda. Server, protocol and options are captured now, so
    // later changes need a reconnect.
    Core.start { secret -> ConfigBuilder.build(server, proto, s, secret) }
    watchConnection()
  }

  /**
   * Clearing fallbackSS makes the next connect use the chosen protocol again.
   */
  fun disconnect() { fallbackSS = false; Core.stop() }

  fun toggle() {
    // Transitional states are ignored, so a toggle during start or stop does nothing.
    when (status.value) {
      Status.Started -> disconnect()
      Status.Stopped -> connect()
      else -> {}
    }
  }

  // Pri promjeni lokacije/protokola/sigurnosti, ako je spojeno, spoji opet s novim postavkama.
  private fun reconnectIfOn() {
    // Waits up to 50 × 100 ms for Stopped, then connects anyway. fallbackSS survives because
    // Core.stop is called, not disconnect.
    if (status.value == Status.Started) { Core.stop(); scope.launch { var n=0; while (status.value != Status.Stopped && n++ < 50) delay(100); connect() } }
  }

  fun select(id: Int) { fallbackSS = false; selected.value = id; Store.selectedServer = id; reconnectIfOn() }
  /**
   * add returns false when the id is already present, so it is removed instead.
   */
  fun toggleFavorite(id: Int) { val f = favorites.value.toMutableSet(); if (!f.add(id)) f.remove(id); favorites.value = f; Store.favorites = f }

  fun setProtocol(p: String) { fallbackSS = false; protocol.value = p; Store.protocol = p; reconnectIfOn() }

  fun setAutoConnect(v: Boolean) { autoConnect.value = v; Store.autoConnect = v }
  fun setReconnect(v: Boolean) { reconnectOn.value = v; Store.reconnect = v }

  /**
   * Callers write Store first, so the options are rebuilt from the new values.
   */
  private fun secChanged() { sec.value = SecurityOptions.from(account.value); reconnectIfOn() }

  fun setDns(v: Boolean) { Store.dnsProtect = v; secChanged() }
  fun setIpLeak(v: Boolean) { Store.ipLeak = v; secChanged() }
  fun setWebrtc(v: Boolean) { Store.webrtc = v; secChanged() }

  fun setSplitOn(v: Boolean) { Store.splitOn = v; splitOn.value = v; secChanged() }
  fun setSplitApps(v: Set<String>) { Store.splitApps = v; splitApps.value = v; secChanged() }

  /** Pošalji dijagnostiku podršci. onDone(uspjeh). Prikaže jasnu poruku s rezultatom. */
  fun sendDiag(onDone: (Boolean) -> Unit) {
    // Returns without calling onDone when no link is saved.
    val link = Store.link; if (link.isBlank()) return
    scope.launch {
      val result = runCatching {
        val vpnOn = status.value == Status.Started
        val o = JSONObject().put("os", "windows").put("build", BuildInfo.BUILD).put("vpn_on", vpnOn).put("protocol", chosenProtocol())
        val srv = currentServer()
        o.put("server_id", srv?.id ?: -1)
        val net = Api.tcpOnce(BuildInfo.NET_CHECK, 443)
        o.put("internet", JSONObject().put("ok", net.first).put("detail", net.second))
        // Dostupnost servera.
        val servArr = JSONArray()
        (account.value?.servers ?: emptyList()).filter { !it.isChain }.distinctBy { it.host to it.port }
          .take(20).map { s -> async { probeServer(s) } }.forEach { d ->
            val (s, r) = d.await()
            // Servers are deduplicated by host and port, capped at 20, probed concurrently and
            // recorded in list order.
            servArr.put(JSONObject().put("id", s.id).put("host", s.host).put("port", s.port).put("ok", r.first).put("detail", r.second))
          }
        o.put("servers", servArr)
        // Traffic and public IP are probed only while Started.
        if (vpnOn) {
          val traffic = Api.viaVpn("http://cp.cloudflare.com/generate_204")
          o.put("traffic", JSONObject().put("ok", traffic.first).put("detail", traffic.second))
          val ip = Api.viaVpn("https://api.ipify.org")
          if (ip.first) o.put("ip", ip.second.removePrefix("HTTP 200").trim())
        }
        // Samo greške i upozorenja iz core loga.
        val errs = Core.log().lines().filter { it.contains("ERROR") || it.contains("FATAL") || it.contains("WARN") }
        // Keeps the last 30 log lines containing ERROR, FATAL or WARN.
        o.put("errors", JSONArray(errs.takeLast(30)))
        Api.sendDiag(link, o)
      }
      // Any exception in the block, including one from Api.sendDiag, counts as failure. message
      // and onDone report the same outcome.
      result.exceptionOrNull()?.let { message.value = t("Could not send: ", "Slanje nije uspjelo: ") + it.message }
      val ok = result.isSuccess
      if (ok) message.value = t("Sent. Support can now see what is wrong.", "Poslano. Podrška sad vidi gdje je problem.")
      onDone(ok)
    }
  }

  fun logout() {
    Core.stop(); Store.logout()
    // -1 clears the manual selection, so currentServer goes back to automatic choice.
    account.value = null; loggedIn.value = false; selected.value = -1
  }

  fun checkUpdate(manual: Boolean = false) {
    scope.launch { runUpdateCheck(manual) }
  }
}
