package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Supabase auth: the password grant for sign-in and the refresh-token grant for restoring a session.
 */
object SupabaseAuth {
    suspend fun signIn(email: String, password: String): Result<SupabaseSession> =
        token("password", JSONObject().put("email", email.trim()).put("password", password))

    suspend fun refresh(refreshToken: String): Result<SupabaseSession> =
        token("refresh_token", JSONObject().put("refresh_token", refreshToken))

    private suspend fun token(grantType: String, body: JSONObject): Result<SupabaseSession> = withContext(Dispatchers.IO) {
        runCatching {
            val url = "${SupabaseLive.baseUrl}/auth/v1/token?grant_type=$grantType"
            val json = JSONObject(SupabaseLive.read(SupabaseLive.connection(url, "POST", SupabaseLive.publishableKey, body.toString())))
            val user = json.getJSONObject("user")
            // The app role travels in app_metadata; the issue time is expiry minus lifetime.
            SupabaseSession(
                userId = user.getString("id"),
                email = user.optString("email"),
                accessToken = json.getString("access_token"),
                refreshToken = json.getString("refresh_token"),
                role = user.optJSONObject("app_metadata")?.optString("role").orEmpty().lowercase(),
                issuedAtEpochSeconds = json.optLong("expires_at") - json.optLong("expires_in"),
            )
        }
    }
}
