/*
 * Groups three counts (customers, suppliers and open requests) into one immutable value.
 */
package com.prirozo.supplier

data class MasterOverview(
    val customers: Int,
    val suppliers: Int,
    val openRequests: Int,
)
