/*
 * Loads the profile for the user's id; a successful Result may still hold null, which callers must
 * handle.
 */
package com.prirozo.supplier

internal suspend fun customerHomeProfileCall(
    accessToken: String,
    user: AppUser
): Result<LiveProfile?> =
    SupabaseLive.loadProfile(
        accessToken = accessToken,
        userId = user.userId
    )
