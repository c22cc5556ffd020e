package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

internal suspend fun loadSupplierUnreadChatIds(accessToken: String): Result<Set<String>> = withContext(Dispatchers.IO) {
    runCatching {
        val body = SupabaseLive.read(
            SupabaseLive.connection(
                url = "${SupabaseLive.baseUrl}/rest/v1/rpc/supplier_unread_chat_ids",
                method = "POST",
                accessToken = accessToken,
                body = "{}"
            )
        )
        val rows = JSONArray(body)
        // buildSet drops duplicate ids returned across rows.
        buildSet {
            for (index in 0 until rows.length()) {
                // A row with a missing or malformed request_id is skipped, so one bad row does not
                // fail the whole set.
                val requestId = rows.getJSONObject(index).optString("request_id").takeIf { it.matches(SupabaseLive.UUID_REGEX) }
                if (requestId != null) add(requestId)
            }
        }
    }
}
