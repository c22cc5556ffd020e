/*
 * Holds one customer request for coins; supplierId, gameId, playerAlias and message may be null,
 * and status is a plain String.
 */
package com.prirozo.supplier

data class LiveRequest(
    val id: String,
    val customerId: String,
    val supplierId: String?,
    val requestType: String,
    val gameId: String?,
    val playerAlias: String?,
    val coins: Int,
    val message: String?,
    val status: String
)
