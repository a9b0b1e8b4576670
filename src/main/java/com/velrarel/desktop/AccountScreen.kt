/*
 * Draws the account tab from the loaded Account: subscription details, renewal plans, dated
 * history and the referral panel. A row of buttons then calls renew, refresh, checkUpdate and
 * logout on AppState. The devices, support, history and update-check parts appear only when the
 * matching features flag is on. Until an account is loaded, nothing is drawn.
 */
package com.velrarel.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import java.text.SimpleDateFormat
import java.util.Date
import androidx.compose.ui.unit.dp

private fun date(ms: Long) = SimpleDateFormat("dd.MM.yyyy").format(Date(ms))
/**
 * Uses binary gigabytes and the default locale, so 1610612736 bytes gives "1.5 GB", or "1,5 GB"
 * under a comma locale.
 */
private fun gb(b: Long) = "%.1f GB".format(b / 1073741824.0)

@Composable
fun AccountScreen(state: AppState) {
    val acc by state.account.collectAsState()
    val f = features(state)
    val a = acc ?: return
    Panel(t("Account", "Nalog")) {
        Line(t("User", "Korisnik"), a.username)
        Line(t("Plan", "Paket"), a.plan)
        Line(t("Status", "Status"), a.status, if (a.canConnect) C.ok else C.bad)
        Line(t("Expires", "Ističe"), date(a.expiresAt))
        // A limit of zero or less reads as unlimited, so 1073741824 used with limit 0 shows "1.0
        // GB / unlimited".
        Line(t("Traffic used", "Potrošen promet"), gb(a.usedBytes) + " / " + (if (a.limitBytes > 0) gb(a.limitBytes) else t("unlimited", "neograničeno")))
        if (f.devices) Line(t("Devices", "Uređaji"), "${a.devices}")
        // Blank parts are dropped before joining, so a missing URL leaves no trailing separator.
        if (f.support) Line(t("Support", "Podrška"), listOf(a.brand, a.support, a.supportUrl).filter { it.isNotBlank() }.joinToString(" · "))
    }
    if (a.plans.isNotEmpty()) Panel(t("Renew", "Produži")) {
        a.plans.forEach { p -> Action("${p.name} · ${p.days} ${t("days", "dana")} · %.2f €".format(p.price)) { state.renew(p.id) } }
    }
    if (f.history && a.history.isNotEmpty()) Panel(t("History", "Historija")) {
        a.history.forEach { Line(date(it.ts), it.text) }
    }
    a.ref?.let { r ->
        Panel(t("Invite friends", "Pozovi prijatelje")) {
            Line(t("Your code", "Tvoj kod"), r.code)
            Line(t("Bonus days", "Bonus dana"), "${r.days}")
            Line(t("Invited", "Pozvano"), "${r.invited}")
            Line(t("Rewarded", "Nagrađeno"), "${r.rewarded}")
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Action(t("Refresh", "Osvježi")) { state.refresh() }
        if (f.updates) Action(t("Check for updates", "Provjeri nadogradnje")) { state.checkUpdate(manual = true) }
        Action(t("Log out", "Odjavi se")) { state.logout() }
    }
}
