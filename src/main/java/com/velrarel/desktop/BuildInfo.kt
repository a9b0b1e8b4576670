package com.velrarel.desktop

object BuildInfo {
    const val BUILD = 14
    const val VERSION = "1.0.14"
    /** GitHub repository whose releases carry the Windows installers. */
    const val UPDATE_REPO = "example-org/example-app"
    /** Default panel whose /app/config advertises the latest build; the velrarel.panel property overrides it. */
    val PANEL_URL: String = System.getProperty("velrarel.panel", "http://203.0.113.10")
    /** Host that sendDiag's internet check connects to; the velrarel.netcheck property overrides it. */
    val NET_CHECK: String = System.getProperty("velrarel.netcheck", "1.1.1.1")
}
