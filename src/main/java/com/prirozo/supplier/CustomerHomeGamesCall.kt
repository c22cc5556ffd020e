/*
 * Loads the game list with the access token and returns SupabaseGames' Result directly.
 */
package com.prirozo.supplier

internal suspend fun customerHomeGamesCall(
    accessToken: String
): Result<List<LiveGame>> =
    SupabaseGames.load(
        accessToken = accessToken
    )
