/*
 * Sets a request's status with a REST PATCH on the IO dispatcher, returning any failure as a
 * Result instead of throwing.
 */
package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun updateRequestStatus(
    requestId: String,
    status: String,
    accessToken: String
): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // JSONObject escapes the status string, so any text is sent as valid JSON and only this
        // one field changes.
        val body   = JSONObject().put("status", status).toString()
        val encoded = SupabaseLive.encode(requestId)
        SupabaseLive.read(
            SupabaseLive.connection(
                "${SupabaseLive.baseUrl}/rest/v1/requests?id=eq.$encoded",
                "PATCH",
                accessToken,
                body,
                "return=minimal"
            )
        )
        Unit
    }
}
