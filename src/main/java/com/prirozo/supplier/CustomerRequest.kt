/*
 * Immutable value for one customer request; chatId defaults to the request's own id, requestType
 * to "account", and the three flags to false.
 */
package com.prirozo.supplier

data class CustomerRequest(
    val id: String,
    val alias: String,
    val game: String,
    val player: String,
    val coins: Int,
    val status: String,
    val urgent: Boolean = false,
    val isRedeem: Boolean = false,
    val unread: Boolean = false,
    val customerId: String = "",
    val chatId: String = id,
    val requestType: String = "account"
)
