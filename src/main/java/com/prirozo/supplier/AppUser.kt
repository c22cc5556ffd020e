package com.prirozo.supplier

/**
 * The signed-in user, as SignInCoroutine builds it from the session and the profile.
 */
data class AppUser(
    val userId: String,
    val email: String,
    val password: String,
    val role: String,
    val displayName: String,
    val coinRate: Int,
    val balanceCoins: Int,
    val accessToken: String,
    val deviceId: String,
    val sessionIssuedAtEpochSeconds: Long,
)
