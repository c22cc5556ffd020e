/*
 * Immutable coin totals for recharge, redeem and overall, each defaulting to zero.
 */
package com.prirozo.supplier

data class SupplierAccountingSummary(
    val rechargeCoins: Double = 0.0,
    val redeemCoins: Double = 0.0,
    val totalCoins: Double = 0.0
)
