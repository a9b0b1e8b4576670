/*
 * A renewal plan: id, name, length in days and price.
 */
package com.velrarel.desktop

data class RenewPlan(val id: Int, val name: String, val days: Int, val price: Double)
