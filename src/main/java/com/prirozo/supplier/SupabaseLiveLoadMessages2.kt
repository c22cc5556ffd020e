package com.prirozo.supplier

import java.time.Instant
import org.json.JSONArray

internal suspend fun loadMessages(requestId: String, accessToken: String): Result<List<LiveMessage>> = runCatching {
    // Only the newest 100 messages by created_at are fetched. Older ones are never returned, and
    // expired ones can leave fewer than 100.
    val endpoint = "${SupabaseLive.baseUrl}/rest/v1/messages?request_id=eq.${SupabaseLive.encode(requestId)}&select=id,sender_id,body,attachment_path,attachment_kind,created_at,delete_after&order=created_at.desc&limit=100"
    val array = JSONArray(SupabaseLive.read(SupabaseLive.connection(endpoint, "GET", accessToken)))
    // Rows arrive newest-first, and the list is reversed at the end so callers get oldest-first
    // order.
    buildList {
        for (index in 0 until array.length()) {
            val row = array.getJSONObject(index)
            val deleteAfter = row.optString("delete_after").takeIf { it.isNotBlank() }
            // Skip messages whose delete_after has passed; unparsable timestamps keep the message.
            val active = deleteAfter?.let { runCatching { Instant.parse(it).isAfter(Instant.now()) }.getOrDefault(true) } ?: true
            if (!active) continue
            add(
                LiveMessage(
                    id = row.getString("id"),
                    senderId = row.getString("sender_id"),
                    body = row.optString("body").takeIf { it.isNotBlank() },
                    attachmentPath = row.optString("attachment_path").takeIf { it.isNotBlank() },
                    attachmentKind = row.optString("attachment_kind").takeIf { it.isNotBlank() },
                    createdAt = row.optString("created_at"),
                    deleteAfter = deleteAfter
                )
            )
        }
    }.asReversed()
}
