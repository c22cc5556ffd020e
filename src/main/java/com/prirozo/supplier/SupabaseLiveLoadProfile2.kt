package com.prirozo.supplier

import org.json.JSONArray

internal suspend fun loadProfile(userId: String, accessToken: String): Result<LiveProfile> = runCatching {
    val columns = "id=eq.${SupabaseLive.encode(userId)}&select=id,display_name,role,balance_coins,coin_rate,session_revoked_at"
    // Same query without session_revoked_at. When it is used, sessionRevokedAt always comes back
    // null.
    val fallbackColumns = "id=eq.${SupabaseLive.encode(userId)}&select=id,display_name,role,balance_coins,coin_rate"
    // Retry without session_revoked_at if the first query fails.
    val array = runCatching {
        JSONArray(SupabaseLive.read(SupabaseLive.connection("${SupabaseLive.baseUrl}/rest/v1/profiles?$columns", "GET", accessToken)))
    }.getOrElse {
        JSONArray(SupabaseLive.read(SupabaseLive.connection("${SupabaseLive.baseUrl}/rest/v1/profiles?$fallbackColumns", "GET", accessToken)))
    }
    // No row for this id fails the Result with "Profile not found".
    require(array.length() > 0) { "Profile not found" }
    val row = array.getJSONObject(0)
    LiveProfile(
        id = row.getString("id"),
        displayName = row.optString("display_name", "Customer"),
        role = row.optString("role", "customer"),
        balanceCoins = row.optDouble("balance_coins", 0.0).toInt(),
        coinRate = row.optDouble("coin_rate", 0.0).toInt(),
        sessionRevokedAt = row.optString("session_revoked_at").takeIf { it.isNotBlank() }
    )
}
