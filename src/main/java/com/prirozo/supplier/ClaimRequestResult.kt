package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the request's customer_id, then claims by customer rather than by request. If no request
 * row is found, the Result fails and no claim is sent.
 */
internal suspend fun claimRequestResult(
    requestId: String,
    accessToken: String,
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        val customerId = JSONArray(
            SupabaseLive.read(
                SupabaseLive.connection(
                    "${SupabaseLive.baseUrl}/rest/v1/requests" +
                        "?id=eq.${SupabaseLive.encode(requestId)}&select=customer_id",
                    method = "GET",
                    accessToken = accessToken,
                )
            )
        ).let { rows ->
            require(rows.length() > 0) { "Request not found" }
            rows.getJSONObject(0).getString("customer_id")
        }

        SupabaseLive.read(
            SupabaseLive.connection(
                method = "POST",
                url = "${SupabaseLive.baseUrl}/rest/v1/rpc/claim_customer_thread",
                accessToken = accessToken,
                body = JSONObject()
                    .put("p_customer_id", customerId)
                    .toString(),
            )
        )
        Unit
    }
}
