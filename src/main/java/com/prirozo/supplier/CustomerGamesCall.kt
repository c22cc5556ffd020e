/*
 * Fetches games as a Result by passing the token straight to SupabaseGames.load.
 */
package com.prirozo.supplier

private suspend fun loadCustomerGames(token: String): Result<List<LiveGame>> =
    SupabaseGames.load(token)
