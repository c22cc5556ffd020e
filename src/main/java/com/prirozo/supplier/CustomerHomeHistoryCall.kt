/*
 * Loads the balance transaction history for the user's id with the access token and returns the
 * Result as is.
 */
package com.prirozo.supplier

internal suspend fun customerHomeHistoryCall(
    accessToken: String,
    user: AppUser
): Result<List<LiveBalanceTransaction>> =
    SupabaseLive.loadBalanceHistory(
        accessToken = accessToken,
        userId = user.userId
    )
