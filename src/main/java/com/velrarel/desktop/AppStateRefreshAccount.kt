/*
 * Fetches and caches the account JSON, then publishes the account, security options and features
 * before pinging all servers.
 */
package com.velrarel.desktop

suspend fun AppState.refreshAccount(silent: Boolean, link: String) {
    if (!silent) loading.value = true
    try {
        val j = Api.fetch(link)
        Store.accountJson = j
        val acc = Account.parse(j)
        account.value = acc
        sec.value = SecurityOptions.from(acc)
        applyFeatures(acc.features)
        pingAll()
    } catch (e: Exception) {
        // A "not_found" error is reported even during silent refreshes.
        if (e.message == "not_found") message.value = t("Your access link is no longer valid.", "Tvoj pristupni link više ne važi.")
        else if (!silent) message.value = t("Can't refresh account.", "Ne mogu osvježiti nalog.")
    } finally {
        loading.value = false
    }
}
