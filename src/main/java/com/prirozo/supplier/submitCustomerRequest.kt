package com.prirozo.supplier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitCustomerRequest(
    requestType: String,
    gameId: String?,
    playerAlias: String?,
    coins: Int?,
    message: String?,
    accessToken: String
): Result<CustomerRequestResult> = withContext(Dispatchers.IO) {
    runCatching {
        // Null arguments are omitted from the body entirely instead of being sent as JSON null.
        val body = JSONObject().put("p_request_type", requestType)
        if (gameId != null) body.put("p_game_id", gameId)
        if (playerAlias != null) body.put("p_player_alias", playerAlias)
        if (coins != null) body.put("p_coins", coins)
        if (message != null) body.put("p_message", message)

        val response = SupabaseLive.read(
            SupabaseLive.connection(
                url = "${SupabaseLive.baseUrl}/rest/v1/rpc/submit_customer_request",
                method = "POST",
                accessToken = accessToken,
                body = body.toString()
            )
        )
        // An empty result array means no request was created, which fails the Result.
        val row = JSONArray(response).takeIf { it.length() > 0 }?.getJSONObject(0)
            ?: throw IllegalArgumentException("Request was not created")
        // request_id is required and getString throws if it is missing. The numeric fields default to
        // 0 and are truncated, so 12.9 becomes 12.
        CustomerRequestResult(
            requestId = row.getString("request_id"),
            loadedCoins = row.optDouble("loaded_coins", 0.0).toInt(),
            remainingBalance = row.optDouble("remaining_balance", 0.0).toInt(),
            insufficientBalance = row.optBoolean("insufficient_balance", false)
        )
    }
}
