/*
 * Referral summary: a code, a day count, and invited and rewarded tallies.
 */
package com.velrarel.desktop

data class RefInfo(val code: String, val days: Int, val invited: Int, val rewarded: Int)
