/*
 * Pairs a Long timestamp with a text entry as one record.
 */
package com.velrarel.desktop

data class HistoryItem(val ts: Long, val text: String)
