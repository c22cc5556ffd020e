package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.time.Instant

import org.json.JSONObject

internal suspend fun markChatRead(requestId: String, readerId: String, accessToken: String): Result<Unit> = withContext(Dispatchers.IO) {
    runCatching {
        // Both ids are checked before any request; a mismatch turns into a failed Result, not a
        // thrown exception.
        require(requestId.matches(SupabaseLive.UUID_REGEX)) { "Invalid chat id" }
        require(readerId.matches(SupabaseLive.UUID_REGEX)) { "Invalid reader id" }
        val body = JSONObject()
            .put("request_id", requestId)
            .put("reader_id", readerId)
            .put("last_read_at", Instant.now().toString())
        // Upsert keyed on request_id and reader_id (%2C is an encoded comma), so repeat calls move
        // last_read_at forward instead of adding rows.
        SupabaseLive.read(
            SupabaseLive.connection(
                url = "${SupabaseLive.baseUrl}/rest/v1/chat_read_receipts?on_conflict=request_id%2Creader_id",
                method = "POST",
                accessToken = accessToken,
                body = body.toString(),
                prefer = "resolution=merge-duplicates,return=minimal"
            )
        )
        Unit
    }
}
