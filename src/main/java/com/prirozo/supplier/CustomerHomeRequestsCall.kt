/*
 * Loads the request list with the access token and returns SupabaseLive's Result directly.
 */
package com.prirozo.supplier

internal suspend fun customerHomeRequestsCall(
    accessToken: String
): Result<List<LiveRequest>> =
    SupabaseLive.loadRequests(
        accessToken = accessToken
    )
