package com.velrarel.desktop

object BuildInfo {
    const val BUILD = 14
    const val VERSION = "1.0.14"
    /** GitHub repository whose releases carry the Windows installers. */
    const val UPDATE_REPO = "example-org/example-app"
    /** Default panel whose /app/config advertises the latest build. */
    const val PANEL_URL = "http://203.0.113.10"
}
