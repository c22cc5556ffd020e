/*
 * Immutable outcome of loading coins for one request, with the balance left afterward and whether
 * it was insufficient.
 */
package com.prirozo.supplier

data class CustomerRequestResult(
    val requestId: String,
    val loadedCoins: Int,
    val remainingBalance: Int,
    val insufficientBalance: Boolean
)
