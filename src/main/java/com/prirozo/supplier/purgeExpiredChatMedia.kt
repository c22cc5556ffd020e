package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun purgeExpiredChatMedia(requestId: String, accessToken: String): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // Rejects a malformed id with a failed Result before any request is sent.
        require(requestId.matches(SupabaseLive.UUID_REGEX)) { "Invalid chat id" }
        SupabaseLive.read(
            SupabaseLive.connection(
                url = "${SupabaseLive.baseUrl}/functions/v1/purge-expired-chat-media",
                method = "POST",
                accessToken = accessToken,
                body = JSONObject().put("request_id", requestId).toString()
            )
        )
        Unit
    }
}
