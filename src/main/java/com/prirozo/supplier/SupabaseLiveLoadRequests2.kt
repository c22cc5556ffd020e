package com.prirozo.supplier

import org.json.JSONArray

internal suspend fun loadRequests(
    openOnly: Boolean,
    accessToken: String
): Result<List<LiveRequest>> = runCatching {
    // The trailing "&" joins this filter to select. It excludes the same statuses that
    // loadMasterOverview treats as closed.
    val where = if (openOnly) "status=not.in.(completed,rejected)&" else ""
    // Only the newest 200 requests are returned.
    val endpoint = "${SupabaseLive.baseUrl}/rest/v1/requests?${where}select=id,customer_id,supplier_id,request_type,game_id,player_alias,coins,message,status&order=created_at.desc&limit=200"
    val array = JSONArray(SupabaseLive.read(SupabaseLive.connection(endpoint, "GET", accessToken)))
    buildList(array.length()) {
        for (index in 0 until array.length()) {
            val row = array.getJSONObject(index)
            add(
                LiveRequest(
                    id = row.getString("id"),
                    customerId = row.getString("customer_id"),
                    supplierId = row.optString("supplier_id").takeIf { it.isNotBlank() },
                    requestType = row.getString("request_type"),
                    gameId = row.optString("game_id").takeIf { it.isNotBlank() },
                    playerAlias = row.optString("player_alias").takeIf { it.isNotBlank() },
                    coins = row.optDouble("coins", 0.0).toInt(),
                    message = row.optString("message").takeIf { it.isNotBlank() },
                    status = row.optString("status", "new")
                )
            )
        }
    }
}
