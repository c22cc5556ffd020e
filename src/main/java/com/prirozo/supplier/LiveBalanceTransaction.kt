/*
 * Holds one balance change as coin and rupee deltas, an optional note and a timestamp string.
 */
package com.prirozo.supplier

data class LiveBalanceTransaction(
    val transactionType: String,
    val coinsDelta: Int,
    val rupeesDelta: Int,
    val note: String?,
    val createdAt: String
)
