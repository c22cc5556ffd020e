package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun createAccountResult(
    email: String,
    password: String,
    accountRole: String,
    displayName: String,
    coinRate: Int,
    accessToken: String,
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val requestBody = JSONObject()
            .put("email", email.trim())
            .put("password", password)
            .put("role", accountRole)
            .put("displayName", displayName.trim())

        // coinRate is sent only for customer accounts; other roles omit the key.
        if (accountRole == "customer") {
            requestBody.put("coinRate", coinRate)
        }

        val response = JSONObject(
            SupabaseLive.read(
                SupabaseLive.connection(
                    method = "POST",
                    url = "${SupabaseLive.baseUrl}/functions/v1/admin-create-account",
                    accessToken = accessToken,
                    body = requestBody.toString(),
                )
            )
        )

        // The message prefers the role and email returned by the server and falls back to the
        // submitted values when the response omits them.
        val createdRole = response.optString("role", accountRole)
        val createdEmail = response.optString("email", email.trim())
        "$createdRole account created: $createdEmail"
    }
}
