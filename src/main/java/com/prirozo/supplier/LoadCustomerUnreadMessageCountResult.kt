package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun loadCustomerUnreadMessageCountResult(
    requestId: String,
    accessToken: String,
): Result<Int> = withContext(Dispatchers.IO) {
    runCatching {
        // Rejects non-UUID ids before any call.
        require(SupabaseLive.UUID_REGEX.matches(requestId)) { "Invalid chat id" }
        // An empty result or an absent unread_count yields 0 rather than a failure.
        JSONArray(
            SupabaseLive.read(
                SupabaseLive.connection(
                    method = "POST",
                    url = "${SupabaseLive.baseUrl}/rest/v1/rpc/customer_unread_message_count",
                    accessToken = accessToken,
                    body = JSONObject()
                        .put("p_request_id", requestId)
                        .toString(),
                )
            )
        ).optJSONObject(0)?.optInt("unread_count", 0) ?: 0
    }
}
