/*
 * Holds a user profile with role, coin balance and rate; sessionRevokedAt defaults to null.
 */
package com.prirozo.supplier

data class LiveProfile(
    val id: String,
    val displayName: String,
    val role: String,
    val balanceCoins: Int,
    val coinRate: Int,
    val sessionRevokedAt: String? = null
)
