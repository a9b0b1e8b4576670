/*
 * Immutable value type pairing a build number with version and URL.
 */
package com.velrarel.desktop

data class UpdateInfo(val build: Int, val version: String, val url: String)
