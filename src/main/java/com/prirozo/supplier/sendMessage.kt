package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sendMessage(
    requestId: String,
    senderId: String,
    body: String?,
    blockedAttempt: Boolean,
    contextRequestId: String?,
    attachmentPath: String?,
    attachmentKind: String?,
    accessToken: String
): Result<String> = withContext(Dispatchers.IO) {
    runCatching {
        val payload = JSONObject()
            .put("request_id", requestId)
            .put("sender_id", senderId)
            .put("body", body)
            .put("blocked_attempt", blockedAttempt)
        // Optional fields are left out rather than sent as null; a blank attachment path or kind is
        // treated as absent.
        if (contextRequestId != null) payload.put("context_request_id", contextRequestId)
        if (!attachmentPath.isNullOrBlank()) payload.put("attachment_path", attachmentPath)
        if (!attachmentKind.isNullOrBlank()) payload.put("attachment_kind", attachmentKind)
        // return=representation makes the insert send back the created row, which is the only source
        // of the new message id.
        val response = SupabaseLive.read(
            SupabaseLive.connection(
                url = "${SupabaseLive.baseUrl}/rest/v1/messages",
                method = "POST",
                accessToken = accessToken,
                body = payload.toString(),
                prefer = "return=representation"
            )
        )
        // Only the first returned row is read; a missing or non-UUID id fails the Result even though
        // the message may already be stored.
        JSONArray(response).optJSONObject(0)?.optString("id")
            ?.takeIf { it.matches(SupabaseLive.UUID_REGEX) }
            ?: error("Message was saved but no message id was returned")
    }
}
