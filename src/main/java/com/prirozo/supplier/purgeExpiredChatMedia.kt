package com.prirozo.supplier

import org.json.JSONObject

internal suspend fun purgeExpiredChatMedia(requestId: String, accessToken: String): Result<Unit> = runCatching {
    // Rejects a malformed id with a failed Result before any request is sent.
    require(requestId.matches(SupabaseLive.UUID_REGEX)) { "Invalid chat id" }
    SupabaseLive.read(
        SupabaseLive.connection(
            url = "${SupabaseLive.baseUrl}/functions/v1/purge-expired-chat-media",
            method = "POST",
            bearerToken = accessToken,
            body = JSONObject().put("request_id", requestId).toString()
        )
    )
    Unit
}
